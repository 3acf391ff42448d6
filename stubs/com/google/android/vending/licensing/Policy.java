// Stand-in for Google Play's Licensing library (LVL): how licence answers are kept.
package com.google.android.vending.licensing;

public interface Policy {
}
