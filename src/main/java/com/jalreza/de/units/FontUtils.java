/*
 * Loads typefaces from the app's assets by FontType and applies one typeface to any number of
 * views.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * The fonts the app ships in its assets.
 */
public final class FontUtils {

	public enum FontType {
		FONT_AWESOME("fonts/fontawesome-webfont.ttf");

		final String assetPath;

		FontType(String assetPath) {
			this.assetPath = assetPath;
		}
	}

	private FontUtils() {
	}

	public static Typeface getTypeface(Context context, FontType type) {
		// A new Typeface is loaded from the asset file on every call.
		return Typeface.createFromAsset(context.getAssets(), type.assetPath);
	}

	public static void applyTypeface(Typeface typeface, View... views) {
		for (View view : views) {
			// Views that are not TextViews are skipped; buttons and edit fields are TextViews, so
			// they do get the typeface.
			if (view instanceof TextView) {
				((TextView) view).setTypeface(typeface);
			}
		}
	}
}
