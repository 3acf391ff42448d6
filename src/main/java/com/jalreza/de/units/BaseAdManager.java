/*
 * Decides whether to show a full-screen ad before running a caller's action. It enforces a
 * one-minute gap between ads and skips ads while the licence reports ad-free. One static
 * InterstitialHelper, the last show time and the pending callback are shared by all instances.
 * initInterstitial must run before shouldShowAd or preloadAd. preloadAd loads an ad and wires the
 * subclass listener, showAd stores the callback and shows the ad, and onAdClosed2 runs that
 * callback when the listener reports the close.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.util.Log;

public class BaseAdManager {
    private static InterstitialHelper interstitialManager;
    private Activity activity;
    private LicenceManager settings;
    private static long lastShownTime;
    private boolean adsEnabled;
    private static Runnable pendingCallback;

    public BaseAdManager(Activity activity) {
        this.activity = activity;
        this.settings = new LicenceManager(activity);
        this.adsEnabled = settings.isAdFree();
    }
    //############################################################
    public final boolean showAdOrRun(Runnable doThisAfterAd) {
        // After an ad the action waits for onAdClosed2; otherwise it runs here at once. The return
        // value tells the caller whether an ad took over.
        boolean shouldShowAd = shouldShowAd();
        if (shouldShowAd) {
            showAd(doThisAfterAd);
            return true;
        } else {
            doThisAfterAd.run();
            return false;
        }
    }

    public final boolean shouldShowAd() {
        long timeDelta = System.currentTimeMillis() - lastShownTime;
        // lastShownTime starts at 0, so the first check always passes the time test; later, a
        // delta of 45000 ms fails and one of 61000 ms passes.
        boolean canShowAd = timeDelta > 60 * 1000;
        boolean isAdLoaded = interstitialManager.isAdLoaded();
        Log.d("InterstAdManagerBase", "time delta: " + timeDelta + " (" + (canShowAd) + ")");
        Log.d("InterstAdManagerBase", "ad loaded: " + (isAdLoaded));
        // Re-read on every call so a licence change takes effect without recreating the manager; a
        // show needs isAdFree() to return false.
        adsEnabled = settings.isAdFree();
        if (canShowAd && isAdLoaded && !adsEnabled) {
            Log.d("InterstAdManagerBase", "checkShowAd = true");
            return true;
        }
        Log.d("InterstAdManagerBase", "checkShowAd = false");
        return false;
    }

    //interstitial close
    protected final void onAdClosed2(){
        Log.d("InterstAdManagerBase", "interstitial closed");
        Log.d("InterstAdManagerBase", "onAdDoneProc = " + pendingCallback);
        // The callback stays stored after it runs; the next showAd replaces it.
        if(pendingCallback!=null){
            try{
                pendingCallback.run();
            }catch (RuntimeException re){
                throw new RuntimeException("error");
            }
        }
    }

    public final void initInterstitial(){
        // Created once for the whole process and bound to the activity of the first instance that
        // calls this.
        if(interstitialManager==null){
            interstitialManager = new InterstitialHelper(activity);
        }
    }
    public final void preloadAd() {
        // setTestDevices() reports whether the current ad has already been displayed, so a new ad
        // is requested when none is loaded or the last one was shown.
        if(!interstitialManager.isAdLoaded()||interstitialManager.setTestDevices()) {
            interstitialManager.requestAd();
            // Must follow requestAd, which creates a new ad object; setAdListener ignores the call
            // while no ad object exists.
            attachListener(interstitialManager);
        }
    }

    public final void showAd(Runnable doThisAfterAd) {
        Log.d("InterstAdManagerBase", "showAd callback = " + doThisAfterAd);
        pendingCallback = doThisAfterAd;
        // onAdLoaded displays the ad on the UI thread; the time is stamped right away, not when
        // the ad closes.
        interstitialManager.onAdLoaded();
        lastShownTime = System.currentTimeMillis();
    }
    // must be overridden by subclasses
    protected void attachListener(InterstitialHelper interstitialHelper)
    {
        // throw null raises a NullPointerException, so preloadAd fails on a manager that does not
        // override this.
        throw null;
    }

}
