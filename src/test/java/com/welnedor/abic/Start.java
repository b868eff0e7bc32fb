/*
 * Runs the app once so a person can look at it. It launches the launcher activity on a 411x891dp
 * screen with native graphics, so views really draw. It waits the full ten seconds for the
 * server's answers, prints the text of every shown, non-empty TextView depth-first, and saves the
 * decor view as target/screen.png.
 */
package com.welnedor.abic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (not a test: `mvn test` leaves it out): launches the launcher activity,
 * lets the server's answers arrive, prints the texts the screen shows and writes
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start extends AppRun {

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		// A condition that is never true makes idleUntil use all of its ten seconds, so every
		// answer has time to arrive.
		idleUntil(() -> false);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(root);
		// Sized from the laid-out decor view; the qualifiers fix the screen size, so the image
		// size stays the same between runs.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/screen.png");
	}

	/**
	 * isShown is false under any hidden parent, so a hidden view's whole subtree is skipped.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
