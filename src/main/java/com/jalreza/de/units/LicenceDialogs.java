/*
 * Builds the app's licence, login and video-quality alert dialogs from one Context held for the
 * object's lifetime. Purchase and online-course prompts get their buttons from LicenceAction
 * constants, each adding its own positive and sometimes neutral button to a builder that
 * showActionDialog has already given a dismissing negative button. The yes/no dialog of
 * showFormattedDialog routes to onConfirm, which switches the test set, or to onDecline, which
 * resets the video download settings. Once-only and once-per-day notices keep their state in the
 * "userDetails" shared preferences.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.jalreza.de.BaseMenuActivity;
import com.jalreza.de.R;

import org.apache.commons.lang3.time.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LicenceDialogs {

	public enum LicenceAction {
		INAPP {
			public void configureButtons(AlertDialog.Builder ad, final Context context) {
				ad.setPositiveButton(R.string.cBUY_FULLVERSION, (dialog, which) -> {
                    dialog.dismiss();
                    BillingLauncher.launchBillingActivity(context);
                });
			}
		},

		ONLINE {
			public void configureButtons(AlertDialog.Builder ad, final Context context) {
				ad.setPositiveButton(R.string.cGOTO_LERNSYSTEM, (dialog, which) -> {
                    dialog.dismiss();
                    new BillingLauncher(context).openUrl("https://www.online-course.example");
                });
			}
		},

		/**
		 * Purchase goes on the positive button and the course link on the neutral one, so together
		 * with the negative button this dialog offers three choices.
		 */
		INAPP_ONLINE {
			public void configureButtons(AlertDialog.Builder ad, final Context context) {
				ad.setPositiveButton(R.string.cBUY_FULLVERSION, (dialog, which) -> {
                    dialog.dismiss();
                    BillingLauncher.launchBillingActivity(context);
                });
				ad.setNeutralButton(R.string.cGOTO_LERNSYSTEM, (dialog, which) -> {
                    dialog.dismiss();
                    new BillingLauncher(context).openUrl("https://www.online-course.example");
                });
			}
		};

		public abstract void configureButtons(AlertDialog.Builder ad, final Context context);
	}

	private Context context;

	public LicenceDialogs(Context context) {
		this.context = context;
	}

	private void showMessage(String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(message);
		ad.setPositiveButton(R.string.cOK, (dialog, which) -> dialog.dismiss());
		ad.setCancelable(true);
		ad.create().show();
	}

	private void showChoiceDialog(String message, String yes, String no) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(message);
		ad.setPositiveButton(yes, (dialog, which) -> onConfirm(dialog, which));
		ad.setNegativeButton(no, (dialog, which) -> onDecline(dialog, which));
		ad.create().show();
	}

	/**
	 * The dialog is dismissed first, then the database helper switches to test set 22; an
	 * IOException or InterruptedException is only printed and the activity is still notified, so
	 * the context must be a BaseMenuActivity or the cast throws.
	 */
	private void onConfirm(DialogInterface dialog, int which) {
		dialog.dismiss();
		final DatabaseHelper db = DatabaseHelper.getInstance(context);
		try {
			db.changeTestSet(22);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		((BaseMenuActivity) context).onTestSetChanged();
	}

	/**
	 * The upgrade prompt check runs only after the download state is reset and the quality set to
	 * WVGA, and the dialog is dismissed last.
	 */
	private void onDecline(DialogInterface dialog, int which) {
		VideoManager2.resetDownloadState(context);
		VideoManager2.setQualityWvga(context);
		VideoManager2.checkVideoUpgradePrompt(context, new LicenceManager(context));
		dialog.dismiss();
	}

	private void showCancelableDialog(String text, LicenceAction action) {
		showActionDialog(text, R.string.cCANCEL, action);
	}

	private void showDialogWithLater(String text) {
		showActionDialog(text, R.string.cLATER, LicenceAction.ONLINE);
	}

	/**
	 * Opens the course site through startActivityForResult with request code 1234, which requires
	 * the context to be an Activity.
	 */
	private void onOpenWebsite(DialogInterface dialog, int which) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse("https://www.online-course.example"));
		((Activity) context).startActivityForResult(myIntent, 1234);
	}

	/**
	 * The dialog cannot be closed by back or an outside touch, only by a button; the negative
	 * button is set before configureButtons, and the shown actions set only positive and neutral
	 * buttons, so it stays in place.
	 */
	public void showActionDialog(String text, int cancelStringId, LicenceAction action) {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(text)
		  .setCancelable(false)
		  .setNegativeButton(cancelStringId, (dialog, which) -> dialog.dismiss());

		action.configureButtons(ad, context);
		ad.create().show();
	}

	void showLicenceExpired() {
		showActionDialog(context.getString(R.string.cLERNSYSTEM_LICENCE_EXPIRED), R.string.cCANCEL, LicenceAction.INAPP_ONLINE);
	}

	void showInappMessage(String text) {
		showCancelableDialog(text, LicenceAction.INAPP);
	}

	/**
	 * Fixed-text variant of an action dialog: the positive button opens the course site through
	 * onOpenWebsite and OK only dismisses.
	 */
	void showLicenceBounce() {
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setMessage(R.string.cLERNSYSTEM_LICENCE_BOUNCE)
		  .setCancelable(false)
		  .setPositiveButton(R.string.cOPEN_ONLINE_SYSTEM, (dialog, which) -> onOpenWebsite(dialog, which))
		  .setNegativeButton(R.string.cOK, (dialog, which) -> dialog.dismiss());
		ad.create().show();
	}

	void showDeviceLimit() {
		showMessage(context.getString(R.string.cDEVICE_LIMIT));
	}

	void showSyncFirstLogin() {
		showFirstLoginNotice(context.getString(R.string.cSYNC_FIRST_LOGIN_MESSAGE));
	}

	void showSyncPreliminary() {
		showDialogWithLater(context.getString(R.string.cSYNC_PRELIMARY_LOGIN));
	}

	/**
	 * The notice appears only while the lernsystemLoginDone flag is false; the flag is set right
	 * after showing, so later calls show nothing even if the user cancelled.
	 */
	private void showFirstLoginNotice(String message) {
		SharedPreferences userDetails = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		if (!isLoginDone()) {
			showCancelableDialog(message, LicenceAction.ONLINE);
			SharedPreferences.Editor editor = userDetails.edit();
			editor.putBoolean("lernsystemLoginDone", true);
			editor.apply();
		}
	}

	void showHqDownloadPrompt() {
		showSnack(context.getString(R.string.cMEDIA_HQ_DOWNLOAD_PROMPT));
	}

	void showSnack(String text) {
		new DownloadPrompt(context).promptForDownload(text);
	}

	void showHqVideoDialog(int titleResId) {
		VideoManager2.DownloadListener downloadListener = null;
		// The context serves as download listener only when it implements the interface; otherwise
		// null is passed on.
		if (context instanceof VideoManager2.DownloadListener) downloadListener = (VideoManager2.DownloadListener) context;
		new VideoManager2(context, downloadListener).showMessageDialog(titleResId, R.string.cDOWNLOAD_NOW, R.string.cDOWNLOAD_LATER);
	}

	public void showHqNotFetched() {
		showHqVideoDialog(R.string.cVIDEO_HQ_SELECTED_NOT_ALL_FETCHED_DOWNLOAD_NOT_RUNNING);
	}

	public void checkHqVideoNotice(boolean force) {
		SharedPreferences userDetails = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		// With no stored date the default "1970-01-01" is parsed, which is never today, so the
		// first check shows the notice.
		String saved = userDetails.getString("notify_hq_videos_last_date", "1970-01-01");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
		Date today = new Date();
		Date lastNotice = new Date(1970, 1, 1);
		try {
			lastNotice = formatter.parse(saved);
		} catch (ParseException e) {
		}
		// The dialog shows when DateUtils.isSameDay returns false for the stored date and today, or whenever
		// force is set. If the stored value cannot be parsed, the fallback date set just above is
		// used instead.
		if (!DateUtils.isSameDay(lastNotice, today) || force) {
			showHqVideoDialog(R.string.cVIDEO_HQ_AVAILABLE);
			SharedPreferences.Editor editor = userDetails.edit();
			// Today's date in the same yyyy-MM-dd form is what the next call parses, so a second
			// unforced call on the same day shows nothing.
			String dateString = formatter.format(today);
			editor.putString("notify_hq_videos_last_date", dateString);
			editor.apply();
		}
	}

	/**
	 * False until showFirstLoginNotice has shown its notice once.
	 */
	boolean isLoginDone() {
		SharedPreferences userDetails = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		return userDetails.getBoolean("lernsystemLoginDone", false);
	}

	/**
	 * The message resource is a format string filled from formatParameters; a text "%1$d of %2$d"
	 * with parameters 3 and 5 becomes "3 of 5". Confirm leads to onConfirm and decline to
	 * onDecline.
	 */
	public void showFormattedDialog(int dialogMessageId, int confirmStringId, int declineStringId, Object... formatParameters) {
		showChoiceDialog(String.format(context.getString(dialogMessageId), formatParameters),
						 context.getString(confirmStringId),
						 context.getString(declineStringId));
	}

}
