/*
 * Owns one interstitial ad object: requestAd replaces it with a new one and starts loading,
 * isAdLoaded reports readiness, and onAdLoaded displays it. adShown becomes true when the ad is
 * displayed and false again on the next request, which lets the caller decide when to reload.
 * Loading and showing are both posted to the activity's UI thread.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialHelper{
    private boolean adShown;
    private InterstitialAd interstitialAd;
    private Activity activity;


    public InterstitialHelper(Activity activity) {
        Log.d("Interstitial","__construct");
        this.activity = activity;
        adShown = false;
        interstitialAd = null;
    }

    private void loadAdRequest(AdRequest adRequest){
        interstitialAd.loadAd(adRequest);
    }
    private void showAd(){
        Log.d("Interstitial","interstitial displayed");
        interstitialAd.show();
        adShown = true;
    }

    /**
     * Only reports whether the current ad has been displayed since it was requested.
     */
    public boolean setTestDevices() {
        return adShown;
    }

    public boolean isAdLoaded(){
        // False before the first requestAd and while an ad is still loading.
        return interstitialAd!=null && interstitialAd.isLoaded();
    }
    public void requestAd(){
        // A fresh object per request, so a listener set on the previous one is lost and must be
        // attached again.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adShown = false;
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        AppUtils.setTestDevices();
        ConsentStatus status = ConsentHelper.loadSavedStatus(activity);
        // request non-personalized ads unless consent was given
        if(status == ConsentStatus.UNKNOWN || status == ConsentStatus.NON_PERSONALIZED){
            Bundle extras = new Bundle();
            extras.putString("npa","1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class,extras);
        }
        AdRequest adRequest = adRequestBuilder.build();

        Log.d("Interstitial","load ad");
        // The request is built on the calling thread but loaded on the UI thread.
        activity.runOnUiThread(()->{
            loadAdRequest(adRequest);
        });
    }
    public void setAdListener(AdListener al){
        if(interstitialAd!=null)
        interstitialAd.setAdListener(al);
    }
    public void onAdLoaded(){
        // requestAd must have run first, since interstitialAd is read here; the show itself runs
        // later on the UI thread.
        Log.d("Interstitial","interstitial loaded:"+interstitialAd.isLoaded());
        activity.runOnUiThread(()->{
            showAd();
        });
    }
}
