/*
 * Finds the launcher activity by matching the manifest text with a regex and loads it by class
 * name. It then runs the activity through setup and idles the main looper. Next it lays out the
 * decor view at a fixed 480 × 800, draws it into a bitmap and writes the PNG. Finally it walks the
 * view tree depth-first and prints the visible texts.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): runs the launcher activity that the manifest names under
 * Robolectric, saves a picture of its screen to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		// The activity tag must start with android:name and be followed, with only whitespace
		// between, by an intent-filter whose first action is MAIN and whose first category is
		// LAUNCHER. Any other layout in the manifest does not match.
		Matcher m = Pattern.compile("<activity android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
				+ "<action android:name=\"android.intent.action.MAIN\" />\\s*"
				+ "<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
		if (!m.find())
			throw new IllegalStateException("no launcher activity in the manifest");
		// A name starting with a dot is relative to the package, so .SleepBot becomes
		// com.quavoto.sleepbot.SleepBot.
		String name = m.group(1).startsWith(".") ? "com.quavoto.sleepbot" + m.group(1) : m.group(1);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
		Activity activity = Robolectric.buildActivity(launcher).setup().get();
		// Idling the main looper runs work posted during startup before the screen is drawn.
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		// EXACTLY specs fix the size at 480 × 800, whatever display Robolectric reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// The target directory must already exist, because FileOutputStream does not create parent
		// directories.
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Started " + name + "; screen saved to " + png.getPath());
		printTexts(root);
	}

	private static void printTexts(View v) {
		// Views of pages scrolled out of sight are left out.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return;
		// Only texts that are not empty are printed, each indented by two spaces. A group that
		// fails the check above hides all its children as well.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
