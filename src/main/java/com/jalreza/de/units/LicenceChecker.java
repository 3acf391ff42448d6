/*
 * Sets up a Play licensing check with a server-managed policy tied to this device and answers
 * refusals with the dialogs inherited from LicenceErrorHandler. For reason 291, a refusal counter
 * in its own preference store decides whether the not-licensed dialog appears. Refusals for other
 * reasons raise the counter and show that dialog at once. The context must be an Activity, since
 * the callback casts it.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.List;

public class LicenceChecker extends LicenceErrorHandler {
	private static final String TAG = "z1";

	static String tag() {
		return TAG;
	}

	private LicenseChecker licenceChecker;
	private LicenseCheckerCallback callback = new LicenseCheckerCallback() {
		@Override
		public void dontAllow(final int reason) {
			if (((Activity)context).isFinishing())
				return;
			// The first increment stores 0, so the counter reaches 5 only after six refusals for
			// other reasons; until then reason 291 shows only the no-market dialog, and only when
			// no store app is found.
			if (reason == 291) {
				if (getNoLicenceCounter()>=5) {
					showNotLicensedDialog();
				} else {
					if (!hasMarketApp(context)) showNoMarketDialog();
				}
			} else {
				incrementNoLicenceCounter();
				showNotLicensedDialog();
			}
		}

		@Override
		public void applicationError(int running) {
			DebugLog.logDebug(LicenceChecker.tag(), "applicationError: " + running);
		}

		@Override
		public void allow(int running) { }
	};

	public LicenceChecker(Context context) {
		super(context);
		// The ANDROID_ID setting, the flavor salt and the package name go to the policy's
		// stored-data encoder, tying its saved responses to this device.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		licenceChecker = new LicenseChecker(context, new ServerManagedPolicy(context, new AESObfuscator(BuildFlavor.salt, "com.jalreza.de.full", deviceId)), "YOUR_LICENSING_PUBLIC_KEY");
	}

	@Override
	public void exitApp() {
	}
	 
	public void stopChecking() {
	}
		
	public void destroyChecker() {
	}

	public static boolean hasMarketApp(Context context)
	{
	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "dummy"));
	    PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

	    boolean isFound = false;
	    if( resolveInfos != null && resolveInfos.size() > 0 ) {
	        for( int i = 0; i < resolveInfos.size(); i++ ) {
	            final String packageName = resolveInfos.get(i).activityInfo.packageName;   
	            if( packageName.startsWith( "com.android.vending" )) {
	                isFound = true;
	                break;
	            }
	        }
	    }
	    return isFound;
	}
	
	/**
	 * Both counter methods are synchronized on this instance, so one read-modify-write cannot
	 * interleave with another on the same checker.
	 */
	protected synchronized int getNoLicenceCounter() {
		PreferenceStore prefs = new PreferenceStore(context, "MyLicenceChecker", "YOUR_PREFERENCES_KEY", true);
		if (prefs.get("noLicenceCounter")!=null)
			return Integer.parseInt(prefs.get("noLicenceCounter"));
		else
			return 0;
	}

	protected synchronized void incrementNoLicenceCounter() {
		PreferenceStore prefs = new PreferenceStore(context, "MyLicenceChecker", "YOUR_PREFERENCES_KEY", true);
		if (prefs.get("noLicenceCounter")!=null)
			prefs.put("noLicenceCounter", ""+(Integer.parseInt(prefs.get("noLicenceCounter"))+1));
		else
			prefs.put("noLicenceCounter", "0");		
	}
}
