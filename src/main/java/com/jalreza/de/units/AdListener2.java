/*
 * Callbacks through which a screen reacts to the ad banner's events.
 */
package com.jalreza.de.units;

/**
 * A screen that lays itself out around the ad banner.
 */
public interface AdListener2 {
	void onAdLoaded();

	void onAdClosed();

	void onAdLeftApplication();
}
