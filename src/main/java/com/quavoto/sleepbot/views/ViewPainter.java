/*
 * Renders a view into an ARGB bitmap and returns it as PNG bytes, or null if compression fails.
 */
package com.quavoto.sleepbot.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.quavoto.sleepbot.utils.SLog;

import java.io.ByteArrayOutputStream;

public class ViewPainter {

	public static byte[] getPNG(Activity a, View view, int width, int height) {
		byte[] ret = null;

		DisplayMetrics m = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(m);
		// Width and height are in density-independent units: at density 2.0, a 100 by 50 request
		// gives a 200 by 100 pixel bitmap. Layout uses the view's layout params as pixels, so
		// those must be set.
		Bitmap b = Bitmap.createBitmap((int) (width * m.density), (int) (height * m.density), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
		view.draw(canvas);
		if (b != null) {
			ByteArrayOutputStream mByteArrayOpStream = new ByteArrayOutputStream();
			if (b.compress(Bitmap.CompressFormat.PNG, 90, mByteArrayOpStream)) {
				ret = mByteArrayOpStream.toByteArray();
			} else {
				SLog.e("Bitmap compression failed.");
			}
		} else {
			SLog.e("Bitmap is null");
		}

		return ret;
	}

}
