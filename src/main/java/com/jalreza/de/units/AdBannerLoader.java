/*
 * Builds an AdMob banner for an activity and places it at the front of a given container, unless
 * AdBase reports that ads are disabled. The saved consent status decides whether the request asks
 * for non-personalized ads. A BannerAdListener bound to the new view forwards ad events to the
 * activity when it implements AdListener2.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdBannerLoader extends AdBase {
    public static void loadBanner(Activity a, ViewGroup container)
    {
        if (!AdBase.adsEnabled(a))
            return;

        // Clears the container first, so calling this again replaces the old banner instead of
        // stacking a second one.
        container.removeAllViews();

        AdView adView = new AdView(a);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        ConsentStatus consentStatus = ConsentHelper.loadSavedStatus(a);

        // Check for consent status
        if (consentStatus == ConsentStatus.UNKNOWN || consentStatus == ConsentStatus.NON_PERSONALIZED) {
            // Unknown consent is treated like a refusal: the npa=1 extra asks AdMob to serve only
            // non-personalized ads.
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        adView.loadAd(adRequestBuilder.build());

        BannerAdListener adListener = new BannerAdListener();
        adListener.setAdView(adView);
        if (a instanceof AdListener2)
            adListener.setListener((AdListener2)a);
        adView.setAdListener(adListener);
        // Index 0 puts the banner before any other views in the container.
        container.addView(adView, 0);
    }
}
