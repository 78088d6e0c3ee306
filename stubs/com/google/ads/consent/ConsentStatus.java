// Stand-in for the ads consent library's ConsentStatus (com.google.android.ads.consent, not served
// by the registry): the user's answer to the ads consent question.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
