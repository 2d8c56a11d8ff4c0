/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * no load ever fails. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
