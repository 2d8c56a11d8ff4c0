/* Stand-in for AppLovin's SDK, which no registry serves: with no ad server, consent goes nowhere. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static void setHasUserConsent(boolean consent, Context context) {
    }
}
