/*
 * Concrete ad manager that supplies the listener BaseAdManager attaches on preload. When the ad
 * closes, the listener forwards to onAdClosed2, which runs the stored follow-up action.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class InterstitialAdManager extends BaseAdManager {
    private AdListener adListener;

    public InterstitialAdManager(Activity activity) {
        super(activity);
        Log.d("InterstitialAdManager", "__construct");
        // Built once per manager and reused, because preloadAd attaches it to every newly created
        // ad object.
        adListener = new AdListener() {
            @Override
            public void onAdClosed() {
                onAdClosed2();
            }
        };
    }

    @Override
    protected void attachListener(InterstitialHelper interstitialHelper){
        interstitialHelper.setAdListener(adListener);
    }

}
