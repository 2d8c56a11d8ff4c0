/*
 * Robolectric tests that drive the title screen through its network check, ad consent, Play and
 * Amazon purchase flows, menu state and review prompt. Each test builds a title screen with
 * titleScreen() and then taps rows, presses dialog buttons or calls store listener methods
 * directly. It reads the outcome from the shared preferences file, the dialogs and toasts shown,
 * and the activities started. Stores must be installed with installStore before the screen is
 * built, because a screen built without one shows no ad-free item. Both store doubles keep state
 * across calls and are emptied after every test.
 */
package com.tordetor.NASANowt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;

import com.amazon.device.iap.TestAmazonStore;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.TestPlayStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * The subscription SKU used for every purchase and receipt here; it also appears in the
     * subscription-management link's query.
     */
    static final String SKU = "com.tordetor.nasanowt.removeads";

    /**
     * Empties both stores after each test so that owned purchases, queued purchases and fulfilment
     * records from one test do not reach the next.
     */
    @After
    public void emptyStores() {
        TestPlayStore.clear();
        TestAmazonStore.clear();
    }

    /** The store app is installed and handles its links, as on a device that has it. */
    static void installStore(String packageName, String scheme) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName(packageName, packageName + ".StoreActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /**
     * setup() takes the activity through create, start and resume, so any start-up dialog is
     * already shown; layOut binds every row so tap can find the view holder by position.
     */
    static ActivityController<TitleView> titleScreen() {
        ActivityController<TitleView> controller = Robolectric.buildActivity(TitleView.class).setup();
        TitleViewTest.layOut(controller.get());
        return controller;
    }

    /**
     * Mode 0 is private mode; the file name comes from TitleView so the test reads the same
     * preferences the screen writes.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(TitleView.PREFS_FILE, 0);
    }

    /**
     * Idling the main looper runs work the click posted, such as follow-up dialogs or preference
     * writes, before the caller asserts.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls create and then prepare, as the framework does, so item visibility, enabled and
     * checked state reflect both.
     */
    private static Menu menu(TitleView titleView) {
        Menu menu = new RoboMenu(titleView);
        titleView.onCreateOptionsMenu(menu);
        titleView.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void offlineShowsNetworkErrorAtStartAndOnTap() {
        // A null active network makes the screen see the device as offline.
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TitleView titleView = titleScreen().get();
        // one warning from the start; the first resume shows no second one on top of it
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        for (android.app.Dialog warning : ShadowAlertDialog.getShownDialogs()) {
            assertEquals("Network Error", shadowOf((AlertDialog) warning).getTitle().toString());
            press((AlertDialog) warning, AlertDialog.BUTTON_POSITIVE);
        }

        // Tapping row 1 while offline shows the warning again and starts nothing.
        TitleViewTest.tap(titleView, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(titleView).getNextStartedActivity());
    }

    @Test
    public void appStaysLockedUntilAdsAreAllowed() {
        // With no store installed, consent is asked on the first tap rather than at start; until
        // it is given, the tap starts no activity.
        TitleView titleView = titleScreen().get();
        TitleViewTest.tap(titleView, 1);
        assertNull(shadowOf(titleView).getNextStartedActivity());
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Advertisements?", shadowOf(consent).getTitle().toString());
        assertFalse(prefs().getBoolean("gdpr", false));

        press(consent, AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("gdpr", false));
        TitleViewTest.tap(titleView, 1);
        assertEquals(FeedView.class.getName(), shadowOf(titleView).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(titleView).clickMenuItem(R.id.privacy));
        // The privacy item starts a chooser, so the policy intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(titleView).getNextStartedActivity();
        Intent policy = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.appmaker.example/privacy/privacy_policy.html", policy.getDataString());
    }

    @Test
    public void playSubscriptionUnlocksAndHidesAds() {
        installStore("com.android.vending", "market");
        TitleView titleView = titleScreen().get();
        assertTrue(menu(titleView).findItem(R.id.adfree).isEnabled());

        // the consent dialog comes up by itself; the user chooses to subscribe, then cancels the flow
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Allow Advertisements?", shadowOf(consent).getTitle().toString());
        // Declining ads leads to the subscription offer, and the offer's negative button starts
        // the billing flow. With nothing queued, that flow completes no purchase and row 11 stays
        // locked.
        press(consent, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Go ad-free for $0.99 a month", shadowOf(offer).getTitle().toString());
        press(offer, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs().getBoolean("REMOVEADS", false));
        TitleViewTest.tap(titleView, 11);
        assertNull(shadowOf(titleView).getNextStartedActivity());

        // the ad-free item offers it again, and this time the purchase completes
        TestPlayStore.buyOnNextFlow(SKU);
        assertTrue(shadowOf(titleView).clickMenuItem(R.id.adfree));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("REMOVEADS", false));
        // gdpr stays false yet row 11 now opens, so the purchase alone unlocks content without ad
        // consent.
        assertFalse(prefs().getBoolean("gdpr", false));
        TitleViewTest.tap(titleView, 11);
        Intent topics = shadowOf(titleView).getNextStartedActivity();
        assertEquals(NISTListView.class.getName(), topics.getComponent().getClassName());

        ActivityController<NISTListView> nist = Robolectric.buildActivity(NISTListView.class, topics).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The ad container has no children, so no ad view was added for an ad-free user.
        assertEquals(0, ((android.view.ViewGroup) nist.get().findViewById(R.id.ad_view_container)).getChildCount());

        // acknowledged: the store now reports it on every resume
        titleView = titleScreen().get();
        // A fresh screen picks the purchase up from the store: the item is checked and disabled,
        // and the cancel item appears and opens the Play subscriptions page for this package and
        // SKU.
        Menu menu = menu(titleView);
        assertTrue(menu.findItem(R.id.adfree).isChecked());
        assertFalse(menu.findItem(R.id.adfree).isEnabled());
        assertNotNull(menu.findItem(R.id.cancel_sub));
        titleView.onOptionsItemSelected(menu.findItem(R.id.cancel_sub));
        Intent manage = shadowOf(titleView).getNextStartedActivity();
        assertEquals("com.android.vending", manage.getPackage());
        assertEquals("http://play.google.com/store/account/subscriptions?package=com.tordetor.NASANowt"
                + "&sku=com.tordetor.nasanowt.removeads", manage.getDataString());
    }

    @Test
    public void playPurchaseStateFollowsTheStoreOnResume() {
        installStore("com.android.vending", "market");
        // Owning only a different SKU must not unlock ads-free mode.
        TestPlayStore.own("com.tordetor.nasanowt.other");
        ActivityController<TitleView> controller = titleScreen();
        // The default true makes this fail unless the screen actually wrote false.
        assertFalse(prefs().getBoolean("REMOVEADS", true));
        assertNull(menu(controller.get()).findItem(R.id.cancel_sub));

        // An owned but unacknowledged purchase still unlocks on the next resume, which shows that
        // state is re-read from the store each time.
        assertFalse(TestPlayStore.own(SKU).isAcknowledged());
        controller.pause().resume();
        assertTrue(prefs().getBoolean("REMOVEADS", false));
        TitleViewTest.tap(controller.get(), 1);
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());

        // Once the store holds no purchase, the next resume turns REMOVEADS back off.
        TestPlayStore.clear();
        controller.pause().resume();
        assertFalse(prefs().getBoolean("REMOVEADS", true));

        // a purchase that the flow reports is acknowledged
        com.android.billingclient.api.Purchase bought = TestPlayStore.own(SKU);
        // A purchase delivered through onPurchasesUpdated with an OK code gets acknowledged and
        // unlocks at once, without waiting for a resume.
        controller.get().onPurchasesUpdated(TestPlayStore.result(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(bought));
        assertTrue(bought.isAcknowledged());
        assertTrue(prefs().getBoolean("REMOVEADS", false));
    }

    @Test
    public void menuItemsFollowTheStores() {
        // With no store installed, only the privacy item is offered.
        Menu none = menu(titleScreen().get());
        assertNull(none.findItem(R.id.adfree));
        assertNull(none.findItem(R.id.cancel_sub));
        assertNotNull(none.findItem(R.id.privacy));

        installStore("com.amazon.venezia", "amzn");
        // Amazon's store enables the ad-free item but offers no cancel item.
        Menu amazon = menu(titleScreen().get());
        assertTrue(amazon.findItem(R.id.adfree).isEnabled());
        assertFalse(amazon.findItem(R.id.adfree).isChecked());
        assertNull(amazon.findItem(R.id.cancel_sub));
    }

    @Test
    public void billingErrorShowsToast() {
        installStore("com.android.vending", "market");
        TitleView titleView = titleScreen().get();
        // An error code with a null purchase list is reported as the iap_unavailable toast.
        titleView.onPurchasesUpdated(TestPlayStore.result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), null);
        assertEquals(titleView.getString(R.string.iap_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonReceiptsUnlockAndPurchasesAreFulfilled() {
        installStore("com.amazon.venezia", "amzn");
        ActivityController<TitleView> controller = titleScreen();
        TitleView titleView = controller.get();
        assertEquals("Allow Advertisements?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // On Amazon, clicking the ad-free item purchases directly, with no offer dialog pressed,
        // and the receipt is reported FULFILLED.
        TestAmazonStore.buyOnNextPurchase(new Receipt("receipt-1", SKU, false));
        assertTrue(shadowOf(titleView).clickMenuItem(R.id.adfree));
        assertEquals(FulfillmentResult.FULFILLED, TestAmazonStore.fulfillment("receipt-1"));
        controller.pause().resume();
        assertTrue(prefs().getBoolean("REMOVEADS", false));
        TitleViewTest.tap(titleView, 1);
        assertNotNull(shadowOf(titleView).getNextStartedActivity());

        // The same receipt id sent with its third argument true turns REMOVEADS off.
        titleView.amazonpurchasingListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                Collections.singletonList(new Receipt("receipt-1", SKU, true)), false));
        assertFalse(prefs().getBoolean("REMOVEADS", true));

        // A failed purchase that still carries a receipt is reported back as UNAVAILABLE for that
        // receipt.
        titleView.amazonpurchasingListener.onPurchaseResponse(new PurchaseResponse(
                PurchaseResponse.RequestStatus.FAILED, new Receipt("receipt-2", SKU, false)));
        assertEquals(FulfillmentResult.UNAVAILABLE, TestAmazonStore.fulfillment("receipt-2"));
    }

    @Test
    public void amazonFailuresShowToasts() {
        installStore("com.amazon.venezia", "amzn");
        TitleView titleView = titleScreen().get();
        // Idling before each read lets any toast the listener posts to the main thread appear
        // first.
        titleView.amazonpurchasingListener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.FAILED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titleView.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
        titleView.amazonpurchasingListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.FAILED, Collections.emptyList(), false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titleView.getString(R.string.iap_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewIsAskedForOnceAfterSevenOpens() {
        installStore("com.android.vending", "market");
        // setup() counts as the first open, and the loop adds opens 2 to 8. After eight opens no
        // review has been requested; the ninth open sets REVIEWREQUESTED.
        ActivityController<TitleView> controller = titleScreen();
        for (int open = 2; open <= 8; open++) {
            controller.pause().stop().restart().resume();
        }
        assertFalse(prefs().getBoolean("REVIEWREQUESTED", false));
        controller.pause().stop().restart().resume();
        assertTrue(prefs().getBoolean("REVIEWREQUESTED", false));
    }
}
