/*
 * Starts one screen by the simple class name in the launch property, or MainActivity when it is
 * unset, and lets it run for about five seconds of real and looper time. Each round draws the
 * window into a bitmap. At the end it prints the shown view tree and writes the last drawing as
 * target/<name>.png.
 */
package com.cybefen.hotkicksapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part for a manual start (README): builds the activity named by -Dlaunch, lets it run
 * against the game server for a few seconds, prints the visible views and saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		String name = System.getProperty("launch", "MainActivity");
		// An Android id built from the screen name gives each screen its own player, the same one
		// on every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + name);
		Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName("com.cybefen.hotkicksapp." + name)).setup().get();
		View root = activity.getWindow().getDecorView();
		// Sized from the decor view after setup; NATIVE graphics mode makes drawing produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// 50 rounds of 100 ms each: the real sleep lets background work proceed, and looper idling
		// runs the main thread's posted work.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Object attachInfo = field(View.class, "mAttachInfo").get(root);
			// Stamps the current uptime as the drawing time, so time-based drawing uses the
			// present time.
			field(attachInfo.getClass(), "mDrawingTime").setLong(attachInfo, SystemClock.uptimeMillis());
			root.draw(new Canvas(bitmap));
		}
		print(root, "");
		// The target directory must already exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static java.lang.reflect.Field field(Class<?> cls, String name) throws Exception {
		java.lang.reflect.Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private void print(View view, String indent) {
		// Hidden views are left out together with their whole subtree.
		if (!view.isShown())
			return;
		// Views without an id (0 or below) print an empty name; children are indented two more
		// spaces per level.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
