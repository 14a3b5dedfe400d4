/*
 * Holds one challenge parsed from a server JSON object. The constructor reads every key once with
 * the opt accessors, so a missing or mistyped key yields "" or false instead of an exception.
 * DataInterface builds it from the single-challenge and defend answers. After construction only
 * defendDirection can change, through its setter; every other field keeps the value parsed from
 * the server.
 */
package com.cybefen.hotkicksapp;

import org.json.JSONObject;

/**
 * One challenge as the game server describes it; strings are "" when unset.
 */
public class ChallengeItem {

	private String challengeId;
	private boolean countryChallenge;
	private String goal;
	private String shootDirection;
	private String defendDirection;
	private String shootUserId;
	private String shootFbUserId;
	private String shootCountryCode;
	private String shootSoundClipUrl;
	private String defendUserId;
	private String defendFbUserId;
	private String defendCountryCode;
	private String defendSoundClipUrl;

	/**
	 * Each key is read on its own, so a partial object still builds. Parsing never throws here,
	 * because the opt accessors only fall back to defaults.
	 */
	public ChallengeItem(JSONObject o) {
		challengeId = o.optString("challengeId");
		// optBoolean gives false when the key is absent or cannot be read as a boolean, so an
		// incomplete answer counts as a plain, non-country challenge.
		countryChallenge = o.optBoolean("countryChallenge");
		goal = o.optString("goal");
		shootDirection = o.optString("shootDirection");
		defendDirection = o.optString("defendDirection");
		shootUserId = o.optString("shootUserId");
		shootFbUserId = o.optString("shootFbUserId");
		shootCountryCode = o.optString("shootCountryCode");
		shootSoundClipUrl = o.optString("shootSoundClipUrl");
		defendUserId = o.optString("defendUserId");
		defendFbUserId = o.optString("defendFbUserId");
		defendCountryCode = o.optString("defendCountryCode");
		defendSoundClipUrl = o.optString("defendSoundClipUrl");
	}

	public String getChallengeId() {
		return challengeId;
	}

	public boolean getCountryChallenge() {
		return countryChallenge;
	}

	public String getGoal() {
		return goal;
	}

	public String getShootDirection() {
		return shootDirection;
	}

	public String getDefendDirection() {
		return defendDirection;
	}

	/**
	 * This is the only mutator, so code that changes the defend side locally must go through it;
	 * the server's copy is not updated by this call.
	 */
	public void setDefendDirection(String defendDirection) {
		this.defendDirection = defendDirection;
	}

	public String getShootUserId() {
		return shootUserId;
	}

	public String getShootFbUserId() {
		return shootFbUserId;
	}

	public String getShootCountryCode() {
		return shootCountryCode;
	}

	public String getShootSoundClipUrl() {
		return shootSoundClipUrl;
	}

	public String getDefendUserId() {
		return defendUserId;
	}

	public String getDefendFbUserId() {
		return defendFbUserId;
	}

	public String getDefendCountryCode() {
		return defendCountryCode;
	}

	public String getDefendSoundClipUrl() {
		return defendSoundClipUrl;
	}
}
