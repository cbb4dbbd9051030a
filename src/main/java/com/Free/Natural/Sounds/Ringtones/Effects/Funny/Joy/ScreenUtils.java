package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Joy;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {
	/**
	 * True when the screen's size class is large or bigger.
	 */
	static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's width in pixels.
	 */
	static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
