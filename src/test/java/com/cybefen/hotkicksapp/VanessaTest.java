package com.cybefen.hotkicksapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class VanessaTest extends Harness {

	/** Style 0 hands over to Vanessa; one kick however fast the taps; her save picks the result clip, then the end buttons and the badge show. */
	@Test
	public void kickAtVanessaPlaysTheClipHerSaveCallsForThenEndButtons() throws Exception {
		DataInterface me = signIn();
		me.preferencesSetPlayStyle(0);
		me.preferencesSetOpponentId(VANESSA);
		me.preferencesSetOpponentName("Vanessa");
		me.preferencesSetNotFirstKick(true);
		api("POST", "shoot", player("Shooter", "FR"), "{\"direction\":\"L\",\"opponentId\":\"" + me.preferencesGetUserId() + "\",\"soundClipUrl\":\"\"}");

		KickActivity kick = Robolectric.buildActivity(KickActivity.class).setup().get();
		assertTrue(kick.isFinishing());
		Intent handover = shadowOf(kick).getNextStartedActivity();
		assertEquals(VanessaActivity.class.getName(), handover.getComponent().getClassName());
		VanessaActivity a = Robolectric.buildActivity(VanessaActivity.class, handover).setup().get();
		a.findViewById(R.id.layR).performClick();
		a.findViewById(R.id.layR).performClick();

		waitFor(() -> !me.preferencesGetNextReplay().equals(""));
		JSONObject c = api("GET", "challenges/" + me.preferencesGetNextReplay(), me.preferencesGetToken(), null);
		assertTrue(c.getString("defendDirection").matches("[LR]"));
		int clip = c.getString("defendDirection").equals("R") ? R.raw.p_vanesapenaltysaver : R.raw.p_vanesapenaltygoalr;
		VideoView view = a.findViewById(R.id.videoView);
		ShadowVideoView video = shadowOf(view);
		waitFor(() -> video.getVideoURIString().endsWith("/" + clip) && view.isPlaying());
		View buttons = a.findViewById(R.id.layButtons);
		assertEquals(View.GONE, buttons.getVisibility());

		waitFor(() -> api("GET", "replays", me.preferencesGetToken(), null).getInt("count") == 0);
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		assertEquals(View.VISIBLE, buttons.getVisibility());
		waitFor(() -> a.findViewById(R.id.btnInbox).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) a.findViewById(R.id.btnInboxText)).getText().toString());
	}
}
