/*
 * Plain holder passed from the list screens to FriendItemAdapter; only avatarUrl can change after
 * construction. drawable is an Integer, so a friend row can carry null, while a country row
 * carries a resource id. CountryActivity also stores the country code in facebookId and prefixes
 * the name with one character.
 */
package com.cybefen.hotkicksapp;

import android.graphics.Typeface;

/**
 * One row of the opponent list: a friend (Facebook id) or a country (code and flag drawable).
 */
public class FriendItem {

	private String name;
	private String avatarUrl;
	private String facebookId;
	private int status;
	private Integer drawable;
	private Typeface font;

	public FriendItem(String name, String avatarUrl, String facebookId, int status, Integer drawable, Typeface font) {
		this.name = name;
		this.avatarUrl = avatarUrl;
		this.facebookId = facebookId;
		this.status = status;
		this.drawable = drawable;
		this.font = font;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public int getStatus() {
		return status;
	}

	public Integer getDrawable() {
		return drawable;
	}

	public Typeface getFont() {
		return font;
	}
}
