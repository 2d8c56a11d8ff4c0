/*
 * Keeps at most one app-open ad for the whole process and shows it when the process comes to the
 * foreground. The constructor registers for activity callbacks, which track the foreground
 * activity, and for process lifecycle events, which call onStart on ON_START. onStart checks the
 * preferences and then calls showAdIfAvailable. That method either shows the cached ad on the
 * current activity or asks fetchAd to load one. A loaded ad is stored with its load time and
 * counts as usable for four hours. After it is dismissed it is cleared and a new one is requested.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * This class contains the logic for showing an app open ad.
 *
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private AppOpenAd appOpenAd = null;

    /**
     * The activity passed to the ad's show call. It is set on every start or resume and cleared on
     * any destroy.
     */
    private Activity currentActivity;

    private final NASANowtApp myApplication;

    /**
     * Epoch milliseconds of the last successful load. It is only meaningful while appOpenAd is
     * non-null.
     */
    private long loadTime = 0;

    /**
     * Static and shared. It is set true when the ad appears full screen and false on dismissal.
     * While true, showAdIfAvailable does not show another ad.
     */
    static public boolean isShowingAd = false;

    /** Constructor. */
    public AppOpenManager(NASANowtApp myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Shows an ad on app start unless ads are removed or the app was opened only a few times. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Both flags live in the private "PrefsFile" store. A missing REMOVEADS reads as false and
        // a missing TIMESOPENED reads as 0.
        SharedPreferences preferences = myApplication.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        boolean removeAds = preferences.getBoolean("REMOVEADS", false);
        final int timesOpened = preferences.getInt("TIMESOPENED", 0);

        SharedPreferences.Editor preferenceEditor = preferences.edit();

        // An ad is attempted only when ads are not removed and the counter is above 3. The counter
        // is written only on this branch, so a stored value of 3 or less is never changed here.
        if (!removeAds && timesOpened > 3) {
            showAdIfAvailable();
            preferenceEditor.putInt("TIMESOPENED", 8);
            preferenceEditor.apply();
        }
    }

    /** Request an ad. */
    public void fetchAd() {
        // A fresh cached ad is not replaced, so repeated calls trigger at most one load while one
        // is usable.
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Storing the ad together with its timestamp starts the four-hour validity
                        // window checked by isAdAvailable. A failed load leaves the previous state
                        // as it was.
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = getAdRequest();
        AppOpenAd.load(
                myApplication, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {

        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!TitleView.isOnlyActivity) {
        } else if (!isShowingAd && isAdAvailable()) {
            // If TitleView.isOnlyActivity is false, nothing is shown or fetched. Otherwise a
            // usable ad that is not already showing is displayed, and any other case falls through
            // to fetchAd.
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            appOpenAd = null;
                            isShowingAd = false;

                            // Dismissal clears the used ad first, so this fetch is not skipped by
                            // the availability check.
                            fetchAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            // The callback is attached before show so that the showed and dismissed events update
            // isShowingAd.
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
        } else {
            // Reached also when an ad is showing. In that case fetchAd returns at once, because
            // the ad is still available.
            fetchAd();
        }
    }

    /** Constructs a request for an app open ad. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Utility method to check if ad was loaded less than n hours ago. */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        // For example, with numHours 4 the limit is 14,400,000 ms. An ad loaded 3 hours ago
        // (10,800,000 ms) passes, and one loaded 5 hours ago does not.
        return dateDifference < (numMilliSecondsPerHour * numHours);
    }

    /** Utility method that checks if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    public void onActivityResumed(Activity activity) {
        this.currentActivity = activity;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
        // The reference is dropped whichever activity is destroyed, and the next started or
        // resumed activity restores it.
        currentActivity = null;
    }
}
