/*
 * Relays the ads SDK's events. A loaded ad sets AdBase.adShown and shows the banner; a failed load
 * clears the flag and hides it. Each event is then passed on to the screen. The view and the
 * screen are set separately and may be left null.
 */
package com.jalreza.de.units;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Shows the banner once an ad is loaded and hides it when none comes, and tells the screen.
 */
public class BannerAdListener extends AdListener {
	private AdView adView;
	private AdListener2 listener;

	public void setAdView(AdView adView) {
		this.adView = adView;
	}

	public void setListener(AdListener2 listener) {
		this.listener = listener;
	}

	@Override
	public void onAdLoaded() {
		AdBase.adShown = true;
		if (adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		AdBase.adShown = false;
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
		if (listener != null) {
			// A failed load reaches the screen as onAdClosed, so the screen lays itself out as if
			// no banner were there.
			listener.onAdClosed();
		}
	}

	@Override
	public void onAdLeftApplication() {
		if (listener != null) {
			listener.onAdLeftApplication();
		}
	}
}
