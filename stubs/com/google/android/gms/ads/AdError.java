/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * no error ever arises. */
package com.google.android.gms.ads;

public class AdError {
}
