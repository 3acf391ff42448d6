/*
 * Stores the ad-consent answer as a ConsentStatus name in the "consent" preferences; a missing
 * entry reads as UNKNOWN. requestConsent shows its dialog only while the status is UNKNOWN, unless
 * forced. ConsentDialog saves NON_PERSONALIZED before showing its notice, so either dialog
 * normally appears only once.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.google.ads.consent.ConsentStatus;
import com.jalreza.de.R;

/**
 * The user's consent to personalised ads, asked once and kept in the preferences "consent".
 */
public class ConsentHelper {
	private final Activity activity;

	public ConsentHelper(Activity activity) {
		this.activity = activity;
	}

	public static ConsentStatus loadSavedStatus(Context context) {
		String status = context.getSharedPreferences("consent", Context.MODE_PRIVATE)
				.getString("status", ConsentStatus.UNKNOWN.name());
		// valueOf throws IllegalArgumentException if the saved text is not a ConsentStatus name.
		return ConsentStatus.valueOf(status);
	}

	private static void saveStatus(Context context, ConsentStatus status) {
		context.getSharedPreferences("consent", Context.MODE_PRIVATE).edit().putString("status", status.name()).apply();
	}

	/**
	 * Asks the user for consent, unless it was given or refused already.
	 *
	 * @param force ask again even when the user has answered before
	 */
	public void requestConsent(boolean force) {
		if (!force && loadSavedStatus(activity) != ConsentStatus.UNKNOWN) {
			return;
		}
		// Because the dialog cannot be cancelled, the user must press a button, and each button
		// saves its own status.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.cCONSENT_TITLE)
				.setMessage(R.string.cCONSENT_TEXT)
				.setCancelable(false)
				.setPositiveButton(R.string.cCONSENT_PERSONALIZED, (dialog, which) -> saveStatus(activity, ConsentStatus.PERSONALIZED))
				.setNegativeButton(R.string.cCONSENT_NON_PERSONALIZED, (dialog, which) -> saveStatus(activity, ConsentStatus.NON_PERSONALIZED))
				.show();
	}

	/**
	 * Tells a user of the full version, once, that no ads are shown and so no consent is needed.
	 */
	public static class ConsentDialog {
		public void show(Context context) {
			if (loadSavedStatus(context) != ConsentStatus.UNKNOWN) {
				return;
			}
			// Saved before the dialog opens, so the notice counts as shown even if it is dismissed
			// at once. requestConsent will not ask later unless forced.
			saveStatus(context, ConsentStatus.NON_PERSONALIZED);
			new AlertDialog.Builder(context)
					.setTitle(R.string.cCONSENT_TITLE)
					.setMessage(R.string.cCONSENT_FULL_VERSION)
					.setPositiveButton(R.string.cOK, null)
					.show();
		}
	}
}
