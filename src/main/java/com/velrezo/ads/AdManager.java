/*
 * Rate-limits custom ads. adAvailable returns true at most once per CUSTOM_ADS_INTERVAL seconds,
 * and one static deadline is shared by every instance.
 */
package com.velrezo.ads;

import com.velrezo.utils.Common;

public class AdManager {
    private static long timeoutTime;

    public boolean adAvailable() {
        long currentTime = System.currentTimeMillis();

        if (currentTime >= timeoutTime) {
            timeoutTime = currentTime + Common.CUSTOM_ADS_INTERVAL * 1000;
            return true;
        } else {
            return false;
        }
    }
}
