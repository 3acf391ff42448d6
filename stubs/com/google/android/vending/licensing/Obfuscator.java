// Stand-in for Google Play's Licensing library (LVL): how the policy hides what it stores.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
