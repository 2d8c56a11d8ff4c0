/* Stand-in for the Google Mobile Ads SDK, which no registry serves: there is no ad server, so
 * the AdMob adapter only names the network whose extras a request carries. */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
