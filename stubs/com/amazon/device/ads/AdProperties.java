// Stand-in for Amazon's Mobile Ads SDK: properties of a loaded ad.
package com.amazon.device.ads;

public final class AdProperties {
}
