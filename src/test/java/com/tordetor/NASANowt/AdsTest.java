/*
 * Robolectric tests of the app's ads. One test takes the title screen through consent, repeated
 * opens and a subscription, counting the interstitial and app-open ads that the "Ads" log tag
 * reports and reading the banner a topic list shows. The other checks that the list and the web
 * view sit above the banner container and take its space when the banner fails. The helpers drive
 * activities through their lifecycles and idle the main looper so that posted work runs.
 */
package com.tordetor.NASANowt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.startup.InitializationProvider;

import com.android.billingclient.api.TestPlayStore;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The store's purchases are static, so a purchase made by one test would otherwise still be
     * owned in the next test and hide its ads.
     */
    @After
    public void emptyStore() {
        TestPlayStore.clear();
    }

    private static long shown(String ad) {
        // Counts are totals since the test began, because every log line of the test is kept; the
        // message must equal the ad name plus " shown" exactly.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals(ad + " shown")).count();
    }

    /** The title screen goes to the back and the app with it, then comes to the front again. */
    private static void reopen(ActivityController<TitleView> title) {
        title.pause().stop();
        // One idle second lets delayed main-thread work run before the screen comes back, such as
        // ProcessLifecycleOwner's delayed report that the app has gone to the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        title.restart().resume();
    }

    /** A topic list starts from the title screen, as a tap starts it, and is seen, then closed. */
    private static View openTopics(TitleView titleView) {
        // Row 11 of the title screen opens the topic list; its intent is taken from the shadow and
        // started by hand, because Robolectric does not start activities itself.
        TitleViewTest.tap(titleView, 11);
        Intent topics = shadowOf(titleView).getNextStartedActivity();
        ActivityController<NISTListView> nist = Robolectric.buildActivity(NISTListView.class, topics).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The banner is read while the list is still open, and the list is destroyed afterwards,
        // so each call is one separate visit.
        View banner = bannerOf(nist.get());
        nist.pause().stop().destroy();
        return banner;
    }

    private static View bannerOf(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ad_view_container);
        // Returns null when the container holds no view, which is how a screen without a banner
        // shows up here.
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    @Test
    public void adsFollowConsentOpensAndSubscription() {
        // Android creates the process's startup provider, which starts ProcessLifecycleOwner
        Robolectric.setupContentProvider(InitializationProvider.class, "com.tordetor.NASANowt.androidx-startup");
        StoresTest.installStore("com.android.vending", "market");
        ActivityController<TitleView> title = StoresTest.titleScreen();
        // The title screen opens on a dialog; its positive button gives the consent that the
        // restart below puts into effect.
        StoresTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        // consent takes effect when the app next starts: Android creates the Application anew
        title.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NASANowtApp app = (NASANowtApp) RuntimeEnvironment.getApplication();
        // The same Application object is reused, so it is taken off the activity lifecycle
        // callbacks first; otherwise running onCreate again would leave it registered twice.
        app.unregisterActivityLifecycleCallbacks(app);
        app.onCreate();
        title.restart().resume();

        // second open: no interstitial has been loaded yet
        openTopics(title.get());
        assertEquals(0, shown("interstitial"));
        // Each reopen counts as one more open; these are the third and fourth, and neither shows
        // an app-open ad.
        reopen(title);
        reopen(title);
        assertEquals(0, shown("app-open ad"));

        // fifth open: the interstitial is loaded, the app-open ad shows on the title screen
        reopen(title);
        assertEquals(1, shown("app-open ad"));
        openTopics(title.get());
        assertEquals(1, shown("interstitial"));
        // A second visit during the same open shows a banner instead, and the interstitial count
        // stays at one.
        assertTrue(openTopics(title.get()) instanceof AdView);
        assertEquals(1, shown("interstitial"));

        // once subscribed, no ad of any kind
        TestPlayStore.buyOnNextFlow(StoresTest.SKU);
        shadowOf(title.get()).clickMenuItem(R.id.adfree);
        // The dialog raised by the ad-free item is answered with its negative button, with the
        // product queued by buyOnNextFlow ready as the flow's result.
        StoresTest.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        reopen(title);
        reopen(title);
        assertEquals(1, shown("app-open ad"));
        // A null banner means the container stays empty for a subscriber.
        assertEquals(null, openTopics(title.get()));
        assertEquals(1, shown("interstitial"));
    }

    @Test
    public void bannerPlacesListAndWebViewAboveIt() {
        Activity nist = Robolectric.buildActivity(NISTListView.class,
                new Intent().putExtra("TITLE", R.string.topics)).setup().get();
        // The bundle is empty because this test reads only the layout, not a point.
        Bundle point = new Bundle();
        Activity gibs = Robolectric.buildActivity(GIBSView.class,
                new Intent().putExtra("com.tordetor.nasanowt.showImage", point)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        for (View content : new View[] {nist.findViewById(R.id.list), gibs.findViewById(R.id.webview)}) {
            Activity activity = (Activity) content.getContext();
            assertTrue(bannerOf(activity) instanceof AdView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
            // The ABOVE rule stores the anchor's id, so the content ends where the banner
            // container begins; with WRAP_CONTENT height it leaves that space free.
            assertEquals(R.id.ad_view_container, params.getRules()[RelativeLayout.ABOVE]);
            assertEquals(RelativeLayout.LayoutParams.WRAP_CONTENT, params.height);

            // After a failed load, the listener gives the content MATCH_PARENT height, so it fills
            // the room the banner would have taken.
            new AdaptiveBannerListener(content).onAdFailedToLoad(new LoadAdError());
            assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
        }
    }
}
