// Stand-in for Google Play's Licensing library (LVL): the server-managed policy, constructed only.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
