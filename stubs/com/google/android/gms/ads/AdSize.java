/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * an adaptive banner size only records the width it was asked for. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
