// Stand-in for Google Play's Licensing library (LVL): the AES obfuscator, constructed only.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    /**
     * Ignores all three arguments; LVL derives its AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
