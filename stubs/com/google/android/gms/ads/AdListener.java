/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * a banner's listener. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
