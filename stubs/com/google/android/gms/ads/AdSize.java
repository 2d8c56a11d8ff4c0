/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * an adaptive banner size carries nothing that any caller reads. */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
