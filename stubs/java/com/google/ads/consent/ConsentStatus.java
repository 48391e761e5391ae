// Stand-in for Google's consent SDK (an ad service, not rebuilt here): the consent states.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
