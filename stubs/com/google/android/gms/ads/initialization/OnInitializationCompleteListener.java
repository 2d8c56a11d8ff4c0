/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * initialisation completes at once. */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
