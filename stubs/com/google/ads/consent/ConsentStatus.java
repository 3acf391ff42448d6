// Stand-in for Google's Consent SDK: the user's ad consent.
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
