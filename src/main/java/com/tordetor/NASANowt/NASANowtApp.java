/*
 * Keeps one process-wide application object that decides whether ads may run, detects when the app
 * comes to the foreground, and hands out a cached ad request and HTTP client. The "REMOVEADS" and
 * "gdpr" flags from "PrefsFile" are read once in onCreate, and the ad steps here run only when
 * consent is stored and removal was not bought. Started activities are counted so that only a move
 * from zero to one visible activity, and not a rotation, starts an interstitial load.
 * loadInterstitial stores the loaded ad for showAd, which activities call with themselves as the
 * host.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NASANowtApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Banner ad unit ID; it is public and static so activities can read it when they build their
     * own banners.
     */
    public static String BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
    private InterstitialAd mInterstitialAd;
    /**
     * Reset by each loadInterstitial and set once the ad is on screen, so showAd never shows the
     * same loaded ad twice.
     */
    private boolean adShown;
    private static NASANowtApp sInstance;
    private AppOpenManager appOpenManager;
    /**
     * Number of activities started but not yet stopped; a change from 0 to 1 means the app has
     * just entered the foreground.
     */
    private int activityReferences = 0;
    private boolean adsAllowed;
    /**
     * Taken from the last stopped activity, so the stop and start pair caused by a configuration
     * change is not counted as a new foreground entry.
     */
    private boolean isActivityChangingConfigurations = false;
    private boolean removeAdsPurchased;
    private AdRequest adRequest;
    private OkHttpClient okhttpClient;

    @Override
    public void onCreate(){
        super.onCreate();
        // Set first so that getInstance works for any activity created later in this process.
        sInstance = this;
        registerActivityLifecycleCallbacks(this);
        SharedPreferences prefs = getSharedPreferences("PrefsFile",0);
        // Both flags are read only here, so a later change to these preferences takes effect only
        // in a new process.
        removeAdsPurchased = prefs.getBoolean("REMOVEADS",false);
        adsAllowed = prefs.getBoolean("gdpr",false);

        if (adsAllowed && !removeAdsPurchased) {
            // Consent is passed to AppLovin only in this branch, where stored consent exists and
            // ads were not removed.
            AppLovinPrivacySettings.setHasUserConsent( true,this );
            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // appOpenManager is created only when ads are allowed; otherwise it stays null.
            appOpenManager = new AppOpenManager(this);
        }
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // Example: the first activity starts, the count goes 0 to 1 and the flag is false, so this
        // branch runs. On rotation, onActivityStopped sets the flag true and the count drops to 0,
        // so the restart skips this branch.
        if (++activityReferences == 1 && !isActivityChangingConfigurations){
            //app enter foreground
            SharedPreferences prefs = getSharedPreferences("PrefsFile",0);
            // "TIMESOPENED" is read again on each foreground entry; it is only read here, never
            // written.
            final int numTimesOpened = prefs.getInt("TIMESOPENED",0);
            if (adsAllowed && !removeAdsPurchased) {

                MobileAds.initialize( this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // The load waits for SDK initialization and happens only when the stored
                        // count is 3 or more.
                        if (numTimesOpened > 2) {
                            NASANowtApp.this.loadInterstitial();
                        }
                    }
                } );

            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Saved before the decrement so that the following onActivityStarted can tell a
        // configuration change from a real return.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        activityReferences--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Returns null until onCreate has run.
     */
    public static NASANowtApp getInstance(){
        return sInstance;
    }

    /**
     * Built on the first call and cached, so every caller shares one request carrying these
     * adapter extras.
     */
    public AdRequest getAdRequest(){
        if (adRequest == null) {
            Bundle extras = new Bundle();
            extras.putBoolean("gdpr", true);
            extras.putString("gdpr_consent","1");
            extras.putString("IABUSPrivacy_String", "1YNN");


            adRequest = new AdRequest.Builder().addNetworkExtrasBundle( AdMobAdapter.class, extras).build();
        }
        return adRequest;

    }



    public void loadInterstitial (){
        // Cleared so that the ad about to load can be shown.
        adShown = false;
        AdRequest adRequest = getAdRequest();
        InterstitialAd.load(this,INTERSTITIAL_ID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        // Dismissal or a failed show clears the reference, so showAd cannot
                        // present an ad that has already been used.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                            @Override
                            public void onAdClicked(){
                                // Called when a click is recorded for an ad.
                            }

                            @Override
                            public void onAdDismissedFullScreenContent(){
                                // Called when ad is dismissed.
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError){
                                // Called when ad fails to show.
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdImpression(){

                            }

                            @Override
                            public void onAdShowedFullScreenContent(){
                                // Called when the ad is shown.
                                adShown = true;
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // After a failed load nothing is stored, so showAd does nothing.
                        mInterstitialAd = null;
                    }
                });
    }

    public void showAd(Activity parent){
        // Shows only when an ad is loaded and has not yet appeared; otherwise the call does
        // nothing.
        if (!adShown && mInterstitialAd != null){
            mInterstitialAd.show(parent);
        }
    }

    /**
     * Created on the first call and reused afterwards: 10 s connect and 60 s read timeouts,
     * redirects followed including between http and https, a retry on connection failure, and no
     * response cache.
     */
    public OkHttpClient getOkhttpClient(){
        if (okhttpClient == null){
            okhttpClient =  new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .cache (null)
                    .build();
        }

        return okhttpClient;
    }
}
