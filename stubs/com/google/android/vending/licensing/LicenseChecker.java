// Stand-in for Google Play's Licensing library (LVL). The app only constructs the checker and never
// asks it, so no licence server is contacted; there is none to be had here.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }
}
