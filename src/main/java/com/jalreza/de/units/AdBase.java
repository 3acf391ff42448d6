/*
 * Static helpers that decide whether ads show, based on LicenceManager's ad-free state, and that
 * read the screen size from the display metrics. The shared adShown flag is set by the banner
 * listener and cleared by removeAds.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

/**
 * Whether this user sees ads, whether a banner is on screen, and the screen metrics the layouts
 * are sized by.
 */
public class AdBase {
	/** True while a banner is on screen; the question texts are sized smaller then. */
	public static boolean adShown;

	/**
	 * @return true for a user without the full version
	 */
	public static boolean adsEnabled(Context context) {
		return !new LicenceManager(context).isAdFree();
	}

	public static void removeAds(ViewGroup adContainer) {
		adContainer.removeAllViews();
		// The flag is reset together with the views, so layouts no longer make room for a banner.
		adShown = false;
	}

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/** @return the screen's width in pixels */
	public static int getScreenWidth(Context context) {
		return metrics(context).widthPixels;
	}

	/** @return the screen's height in pixels */
	public static int getScreenHeight(Context context) {
		return metrics(context).heightPixels;
	}

	public static int getDensityDpi(Context context) {
		return metrics(context).densityDpi;
	}

	/** @return the longer side of the screen in pixels */
	public static int getLayoutSize(Context context) {
		// Takes the larger of width and height, so the value is the same in both orientations:
		// 1080 by 1920 gives 1920 either way.
		return Math.max(getScreenWidth(context), getScreenHeight(context));
	}
}
