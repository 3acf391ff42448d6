// Stand-in for Amazon's Mobile Ads SDK: an ad. Nothing in the app creates an Amazon ad view.
package com.amazon.device.ads;

public interface Ad {
}
