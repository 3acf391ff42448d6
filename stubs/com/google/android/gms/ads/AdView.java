// Stand-in for Google Mobile Ads (play-services-ads 19): a banner view. No ad network can be had
// here, so a load brings no ad and reports "no fill" to the listener, as the SDK does on an empty slot.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Makes no check that the size and ad unit ID were set, unlike the SDK, which then throws
     * IllegalStateException.
     */
    public void loadAd(AdRequest request) {
        AdRequest.reportNoFill(() -> adListener);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
