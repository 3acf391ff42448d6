// Stand-in for Amazon's Mobile Ads SDK: why an ad failed to load.
package com.amazon.device.ads;

public final class AdError {
}
