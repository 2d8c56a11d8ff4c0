/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * the status of an initialisation holds nothing. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
