/*
 * Keeps a MediaPlayer handed in through setPlayer and scales its volume; until a player is set,
 * setVolume does nothing.
 */
package com.cybefen.hotkicksapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that keeps the prepared MediaPlayer so that the fragments can mute it while the
 * microphone records.
 */
public class MyVideoView extends VideoView {

	/**
	 * Makes the trainers return to the smiling base pose instead of the normal one.
	 */
	public boolean smiling;
	private MediaPlayer player;

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayer(MediaPlayer player) {
		this.player = player;
	}

	/**
	 * The volume is a percentage: 50 gives 0.5 on both channels, and 0 mutes.
	 */
	public void setVolume(int volume) {
		if (player != null) {
			player.setVolume(volume / 100f, volume / 100f);
		}
	}
}
