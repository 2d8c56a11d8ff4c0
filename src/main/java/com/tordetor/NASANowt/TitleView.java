/*
 * Shows the app's home list of feed titles and sends each tap to a feed, satellite, space-weather
 * or topic screen, but only once the user has agreed to ads or holds the remove-ads subscription.
 * onCreate samples connectivity and detects which store is installed, then registers the Amazon
 * listener or opens a Google Play billing connection. Later, onResume asks that store for the
 * current purchase state. Each store callback writes REMOVEADS to shared preferences, updates
 * removeAdsPurchased and disableApp, and invalidates the options menu so onPrepareOptionsMenu can
 * redraw the ad-free and cancel items. The consent dialog stores the gdpr flag, which onCreate and
 * the Play purchase callbacks read back to compute disableApp. onCreate and showSubscriptionOption
 * prefer Amazon when both stores resolve.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the adapter's row-click callback and the Play billing purchase-update callback, so
 * this one instance is handed both to the adapter and to BillingClient as its listener.
 */
public class TitleView extends Activity implements
        TitleRecyclerViewAdapter.ItemClickListener, PurchasesUpdatedListener{

    /**
     * Row labels in display order. onItemClick indexes this array by adapter position for the
     * TITLE extra, so it must match the order the adapter shows. The nasa, noaa and nist entries
     * have no case in onItemClick, so tapping them starts nothing.
     */
    private static final int[] TITLES = {  R.string.nasa,
                                            R.string.breaking_news,
                                            R.string.ames,
                                            R.string.goddard,
                                            R.string.image,
                                            R.string.satellite,
                                            R.string.iss,
                                            R.string.chandra,
                                            R.string.noaa,
                                            R.string.space_weather,
                                            R.string.nist,
                                            R.string.topics};

    /**
     * Name of the shared-preferences file that holds REMOVEADS, gdpr, TIMESOPENED and
     * REVIEWREQUESTED. It is public static, so other classes can open the same file.
     */
    public static final String        PREFS_FILE = "PrefsFile";

    /**
     * Set true in onCreate and onRestart, and set false just before onItemClick starts a child
     * screen. It therefore stays false from a child launch until this activity restarts.
     */
    public static boolean isOnlyActivity;

    /**
     * Set only in onCreate, and only when online; it stays false otherwise. When both store flags
     * are false, onCreateOptionsMenu drops the ad-free item, and the cancel item goes whenever
     * this flag is false.
     */
    private boolean               isPlayStoreAvailable;
    private boolean               isAmazonStoreAvailable;
    /**
     * Mirror of the REMOVEADS preference, loaded in onCreate and rewritten by the store callbacks.
     * When true, onItemClick and onResume skip the consent check.
     */
    private boolean               removeAdsPurchased;
    /**
     * True while the user has neither agreed to ads nor holds the subscription. While it is true,
     * taps and resumes show the consent dialog instead of opening screens.
     */
    private boolean               disableApp;
    /**
     * Connectivity sampled once in onCreate. onItemClick reads this cached value, while onResume
     * rechecks connectivity live.
     */
    private boolean               online;
    /**
     * Holds the TIMESOPENED value read in onStart before it is incremented, so the first start
     * sees 0. The review prompt needs more than 7, which first happens on the ninth start.
     */
    private int                   numTimesOpened;
    /**
     * Network-error dialog built lazily by showWarning and reused afterwards. onResume checks it
     * so a second warning is not stacked, and onStop dismisses it.
     */
    private AlertDialog           alertDialog    =   null;

    private TitleRecyclerViewAdapter mRecyclerAdapter;

    /**
     * Created once by startBillingConnection and closed in onDestroy. It stays null when the
     * Amazon store was found or the device was offline at creation, because neither case reaches
     * startBillingConnection.
     */
    private BillingClient mBillingClient;
    /**
     * Product details keyed by product id, filled by queryProductDetails. onPrepareOptionsMenu
     * enables the Play ad-free item only once REMOVE_ADS_SKU is present here, and
     * showSubscriptionOption reads the offer token and price from it.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    private static final String REMOVE_ADS_SKU = "com.tordetor.nasanowt.removeads";
    /**
     * True only after billing setup reports OK. It is reset to false at each connection attempt
     * and on disconnect, and it gates both the Play query in onResume and the Play branch of
     * showSubscriptionOption.
     */
    private boolean mIsGooglePurchaseConnected = false;
    /**
     * Only ever set to true, so the setup listeners schedule at most one delayed reconnect in this
     * activity's life, whether it follows a failed setup or a disconnect.
     */
    private boolean retriedBillingConnection = false;

    /**
     * Passed to getPurchaseUpdates as its reset argument. It is true on the first resume after
     * onCreate, so the full receipt history is requested, and false on later resumes.
     */
    private boolean checkAmazonPurchaseReceipts = true;
    private AlertDialog gdprDialog;
    /**
     * Set when the consent dialog is shown and cleared by its subscribe and allow buttons, so
     * onResume does not open another copy on top of it.
     */
    private boolean isGDPRDialogVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.title_view);

        // Marks this list as the front screen again; onItemClick clears the flag when a child
        // screen opens.
        TitleView.isOnlyActivity = true;

        checkAmazonPurchaseReceipts = true;

        // These three labels are passed to the adapter as its toolbar-title set; they are the same
        // rows that have no navigation case in onItemClick.
        HashSet<Integer> toolbarTitles = new HashSet<>(3);
        toolbarTitles.add(R.string.nasa);
        toolbarTitles.add(R.string.nist);
        toolbarTitles.add(R.string.noaa);

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the full TITLES array and reports row taps back to onItemClick
        // through setClickListener.
        mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, toolbarTitles);
        mRecyclerAdapter.setClickListener(this);
        recyclerView.setAdapter(mRecyclerAdapter);

        // Connectivity is checked only here. When offline, store detection, the preference reads
        // and billing setup are all skipped, so both store flags stay false and the menu later
        // loses its ad-free and cancel items.
        online = isOnline(this);
        if(!online) {
            showWarning(this);
        } else { //we check purchases before we enable options menu
            checkAmazonPurchaseReceipts = true;
            isPlayStoreAvailable = hasGooglePlayMarket(this);
            isAmazonStoreAvailable = hasAmazonAppStore(this);

            // Mode 0 is MODE_PRIVATE, the same mode every other access to this file uses.
            final SharedPreferences settings = this.getSharedPreferences(PREFS_FILE, 0);
            // The cached subscription state can unlock taps before any store has answered; the
            // store callbacks overwrite it later.
            removeAdsPurchased = settings.getBoolean("REMOVEADS", false);

            //the app stays locked until the user has agreed to ads (or subscribes)
            disableApp = !settings.getBoolean("gdpr", false);

            // Amazon takes precedence, so no Play billing client is created when both stores
            // resolve. Registering the listener routes every Amazon response into
            // amazonpurchasingListener.
            if(isAmazonStoreAvailable) {
                PurchasingService.registerListener(this, this.amazonpurchasingListener);
            } else if (isPlayStoreAvailable) {
                startBillingConnection();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from a child screen restores the flag that onItemClick cleared.
        TitleView.isOnlyActivity = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        final SharedPreferences settings = this.getSharedPreferences(PREFS_FILE, 0);
        // Counts every start, including returns from child screens, not only cold launches. For
        // example, a stored 7 is read here as 7 and 8 is written back.
        numTimesOpened = settings.getInt("TIMESOPENED", 0);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("TIMESOPENED", numTimesOpened + 1);
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecks connectivity live. It shows a fresh dialog through onlineWarning, but only when
        // the cached alertDialog is not already on screen.
        if(!TitleView.isOnline(this) && !(alertDialog != null && alertDialog.isShowing())) {
            //means it was up when the app was started, but user took down Internet and tried to use some part of the
            //app again.
            onlineWarning();
        }

        // On each resume, Amazon is asked for user data, receipts and product data. The answers
        // arrive later in amazonpurchasingListener, which updates the flags and rebuilds the menu.
        if(isAmazonStoreAvailable) {
            PurchasingService.getUserData();
            PurchasingService.getPurchaseUpdates(checkAmazonPurchaseReceipts);
            final Set<String> productSkus = new HashSet<>(1);
            productSkus.add("com.tordetor.nasanowt.removeads");
            PurchasingService.getProductData(productSkus);
            // Cleared after the first request, so later resumes pass false to getPurchaseUpdates
            // instead of asking for the full history again.
            checkAmazonPurchaseReceipts = false;
        } else if(mIsGooglePurchaseConnected) {
            queryGooglePurchases();
        }

        final SharedPreferences settings = this.getSharedPreferences(TitleView.PREFS_FILE, 0);
        // Both store branches ask for consent only when the app is locked, no subscription is
        // cached and no consent dialog is marked visible; with no store installed, nothing is
        // asked here.
        if(isPlayStoreAvailable) {
            if(disableApp && !removeAdsPurchased && !isGDPRDialogVisible) {
                showGDPRPermissionDialog();
            }
            //ask for a review once, after the app has been opened several times
            if(!settings.getBoolean("REVIEWREQUESTED", false) && numTimesOpened > 7) {
                final ReviewManager manager = ReviewManagerFactory.create(this);
                final Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if(task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        // The flag is set on any completion of the review flow, so the prompt is
                        // not requested again after this.
                        manager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task2 -> {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("REVIEWREQUESTED", true);
                            editor.apply();
                        });
                    }
                });
            }
        } else if(isAmazonStoreAvailable) {
            if(disableApp && !removeAdsPurchased && !isGDPRDialogVisible) {
                showGDPRPermissionDialog();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both dialogs are closed whenever the screen stops; showWarning can show the same network
        // dialog again later, because it reuses the instance.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        if (gdprDialog != null && gdprDialog.isShowing()) {
            gdprDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the Play path creates a client, so this is null after Amazon or offline starts.
        if(mBillingClient != null) { //Google
            mBillingClient.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.titlemenu, menu);

        // Items are removed here according to which stores were detected. onPrepareOptionsMenu
        // then adjusts checked and enabled state each time the menu is invalidated.
        if(!isPlayStoreAvailable && !isAmazonStoreAvailable) {
            menu.removeItem(R.id.adfree);
        }

        if(!isPlayStoreAvailable) {
            // Cancelling goes through the Play subscriptions page, so this item is kept only when
            // the Play Store was detected.
            menu.removeItem(R.id.cancel_sub);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        final boolean result = super.onPrepareOptionsMenu(menu);

        // Evaluates as (Play available and details loaded) or Amazon available, because && binds
        // tighter than ||. Whenever Amazon was detected, this is true without any product details.
        boolean hasProductDetails = isPlayStoreAvailable && mProductDetailsMap.containsKey(REMOVE_ADS_SKU) || isAmazonStoreAvailable;

        if(result) {
            MenuItem adFreeItem = menu.findItem(R.id.adfree);
            if(adFreeItem != null) { //removed when no store is available
                // On Play, the item stays disabled until queryProductDetails has stored the
                // subscription details, because showSubscriptionOption needs their offer token to
                // launch a purchase.
                if(isPlayStoreAvailable) {
                    if(hasProductDetails) { //sync with check in showSubscriptionOption
                        adFreeItem.setChecked(removeAdsPurchased);
                        adFreeItem.setEnabled(!removeAdsPurchased);
                    } else {
                        //keep trying to load up again
                        startBillingConnection();
                        // While details are missing, the item is disabled. The
                        // startBillingConnection call just above reuses the existing client and
                        // keeps mIsGooglePurchaseConnected false until the new setup result
                        // arrives.
                        adFreeItem.setEnabled(false);
                    }
                } else {
                    // Amazon path: the check mark shows ownership, and the item is disabled once
                    // the subscription is owned, so a second purchase cannot start from the menu.
                    adFreeItem.setChecked(removeAdsPurchased);
                    adFreeItem.setEnabled(!removeAdsPurchased);
                }
            }

            // A null check is needed because onCreateOptionsMenu already drops this item when Play
            // is absent; invalidating the menu rebuilds it through onCreateOptionsMenu before this
            // runs again.
            MenuItem cancelItem = menu.findItem(R.id.cancel_sub);
            if(cancelItem != null) {
                if(!removeAdsPurchased) { //only subscribers get the cancel option
                    menu.removeItem(R.id.cancel_sub);
                }
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.cancel_sub:
                // Opens the Play subscriptions page for this package and product. setPackage
                // limits resolution to the Play Store app, which onCreateOptionsMenu requires for
                // this item to exist.
                final Intent iSend2 = new Intent(Intent.ACTION_VIEW);
                iSend2.setData(Uri.parse("http://play.google.com/store/account/subscriptions?" +
                        "package=com.tordetor.NASANowt&sku=com.tordetor.nasanowt.removeads"));
                iSend2.setPackage("com.android.vending");
                startActivity(iSend2);
                return true;
            case R.id.privacy:
                // The chooser lets the user pick an app to open the privacy policy; any failure to
                // start it is ignored, and the selection is still reported as handled.
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                    emailIntent.setData(Uri.parse("https://www.appmaker.example/privacy/privacy_policy.html"));
                    startActivity(Intent.createChooser(emailIntent, "Open with..."));
                } catch (Exception e) {

                }
                return true;
            case R.id.adfree:
                    // Starts whichever store's purchase flow is active; with no connected store it
                    // does nothing.
                    showSubscriptionOption();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {

        // Reads the connectivity cached in onCreate, which nothing else updates.
        if(!online) {
            showWarning(this);
        } else {
            // Taps are blocked until the user consents or subscribes, and the consent dialog is
            // shown in place of navigation.
            if(disableApp && !removeAdsPurchased) {
                showGDPRPermissionDialog();
                return;
            }

            // The switch keys on the resource id the adapter reports for this row, while the TITLE
            // extra comes from TITLES by position. Both therefore assume the adapter lists TITLES
            // in order.
            final int resourceID = mRecyclerAdapter.getItemResourceID(position);
            Bundle bundle = new Bundle();
            Intent intent = null;
            // Feed rows pass their RSS address in the URL extra to FeedView. Satellite, space
            // weather and topics open list screens that get only TITLE. Rows with no case leave
            // intent null.
            switch (resourceID) {
                case R.string.breaking_news: {
                    bundle.putString("URL", "https://www.nasa.gov/rss/dyn/breaking_news.rss");
                    intent = new Intent(this, FeedView.class);
                    break;
                }
                case R.string.ames: {
                    bundle.putString("URL", "https://www.nasa.gov/rss/dyn/ames_news.rss");
                    intent = new Intent(this, FeedView.class);
                    break;
                }
                case R.string.goddard: {
                    bundle.putString("URL", "https://www.nasa.gov/rss/dyn/goddard-NewsFeature.rss");
                    intent = new Intent(this, FeedView.class);
                    break;
                }
                case R.string.image: {
                    bundle.putString("URL", "https://www.nasa.gov/rss/dyn/lg_image_of_the_day.rss");
                    intent = new Intent(this, FeedView.class);
                    break;
                }
                case R.string.satellite: {
                    intent = new Intent(this, GibsSelectView.class);
                    break;
                }
                case R.string.iss: {
                    bundle.putString("URL", "https://www.nasa.gov/rss/dyn/earth.rss");
                    intent = new Intent(this, FeedView.class);
                    break;
                }
                case R.string.chandra: {
                    bundle.putString("URL", "https://www.nasa.gov/rss/dyn/chandra_images.rss");
                    intent = new Intent(this, FeedView.class);
                    break;
                }
                case R.string.space_weather: {
                    intent = new Intent(this, SpaceListView.class);
                    break;
                }
                case R.string.topics: {
                    intent = new Intent(this, NISTListView.class);
                    break;
                }
            }

            // TITLE carries the string resource id rather than the text itself.
            bundle.putInt("TITLE", TITLES[position]);
            if(intent != null) {
                intent.putExtras(bundle);
                // Cleared just before the child starts; onRestart sets it back when this screen
                // returns.
                TitleView.isOnlyActivity = false;
                startActivity(intent);
            }
        }
    }

    /**
     * Detects the Play Store by listing the activities that handle a market-scheme view intent and
     * checking their package names. It returns false when nothing resolves.
     */
    private static boolean hasGooglePlayMarket(final Context context) {
        boolean hasGoogle = false;
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=foo"));

        // Flags 0 applies no MATCH_DEFAULT_ONLY filter, so every resolving activity is listed.
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for(final ResolveInfo info : activities) {
            // Uses contains rather than equals, so any package name that includes the Play Store
            // id matches. The loop stops at the first match.
            if(info.activityInfo.packageName.contains("com.android.vending")) {
                hasGoogle = true;
                break;
            }
        }
        return hasGoogle;
    }

    /**
     * Reports online only when an active network exists and is both available and connected; a
     * missing ConnectivityManager counts as offline.
     */
    private static boolean isOnline(final Context context) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if(connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected();
    }

    /**
     * Same probe as hasGooglePlayMarket, using an amzn-scheme intent and the Amazon Appstore
     * package name.
     */
    private static boolean hasAmazonAppStore(final Context context) {
        boolean hasStore = false;
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("amzn://apps/android?s=amazon"));
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (final ResolveInfo info : activities) {
            if(info.activityInfo.packageName.contains("com.amazon.venezia")) {
                hasStore = true;
                break;
            }
        }
        return hasStore;
    }

    /**
     * Builds the network-error dialog once and reuses it on later calls. The empty OK handler
     * still lets the button's click dismiss the dialog, leaving the instance ready for reuse.
     * Showing is skipped after destruction or when the dialog is already up, so repeated taps do
     * not stack copies.
     */
    private void showWarning(final Context context) {
        if(alertDialog == null) {
            alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle("Network Error");
            alertDialog.setMessage("No Connection to the Internet.");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            (dialog, which) -> {
                        //keep the dialog for future use
                    });
        }
        if(!this.isDestroyed()) {
            if(!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    //if the first constructed dialog may change for some reason (network loss mid-use) then the dialog message may be wrong
    private void onlineWarning() {
        // Each call builds a fresh dialog that no field tracks, so onStop does not dismiss it; the
        // null positive listener just closes it.
        if(!this.isDestroyed()) {
            new AlertDialog.Builder(this)
                    .setTitle("Network Error")
                    .setMessage("No Connection to the Internet.")
                    .setPositiveButton(R.string.dialog_positive, null).create().show();
        }
    }

    /**
     * Starts the purchase of the remove-ads subscription on the active store. With neither Amazon
     * nor a connected Play client, nothing happens.
     */
    private void showSubscriptionOption() {
        // Amazon shows its own purchase screen, and its answer arrives in onPurchaseResponse. The
        // entitlement flags change only when onPurchaseUpdatesResponse next runs, after a later
        // resume.
        if(isAmazonStoreAvailable) {
            PurchasingService.purchase("com.tordetor.nasanowt.removeads");
        } else if(mIsGooglePurchaseConnected) {
            final ProductDetails productDetails = mProductDetailsMap.get(REMOVE_ADS_SKU);

            String offerToken = null;
            String subscribeTitle = null;

            // Only the first non-null offer and its first non-null pricing phase are used. The
            // offer token feeds the billing flow, and the phase's formatted price builds the
            // title: the subscribe_title text, a space, the price, a space, then
            // subscribe_month_link.
            if(productDetails != null) {
                List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
                if(offerDetails != null) {
                    for (final ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                        if (offer != null) {
                            offerToken = offer.getOfferToken();
                            for(final ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                                if(phase != null) {
                                    subscribeTitle = TitleView.this.getString(R.string.subscribe_title)
                                            + " " + phase.getFormattedPrice() + " " + TitleView.this.getString(R.string.subscribe_month_link);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            if(subscribeTitle == null) { //hasn't loaded the details from Google, or it might not even be available in their store
                subscribeTitle = getString(R.string.ad_free);
            }

            // Captured as a final copy for the button lambda. If it is null because no details
            // loaded, pressing subscribe only closes the dialog.
            final String finalToken = offerToken;

            // The subscribe action sits on the negative button and the dialog_negative label on
            // the positive one. The positive button has no listener, so pressing it only dismisses
            // the dialog.
            final AlertDialog removeAdsDialog = new AlertDialog.Builder(this)
                    .setTitle(subscribeTitle)
                    .setMessage(R.string.subscribe_message)
                    .setNeutralButton(R.string.privacy_policy, (dialog, which) -> {
                        try {
                            Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                            emailIntent.setData(Uri.parse("https://www.appmaker.example/privacy/privacy_policy.html"));
                            startActivity(Intent.createChooser(emailIntent, "Open with..."));
                        } catch (Exception e) {

                        }})
                    .setNegativeButton(R.string.subscribe, (dialog, whichButton) -> {
                        if(finalToken != null) {
                            // Builds a one-product flow from the details and offer token read
                            // above. The outcome arrives in onPurchasesUpdated, since this
                            // activity is the client's listener.
                            final ImmutableList productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails).setOfferToken(finalToken).build());
                            final BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList).build();
                            mBillingClient.launchBillingFlow(TitleView.this, purchaseParams);
                        }
                        dialog.cancel();})
                    .setPositiveButton(getString(R.string.dialog_negative), null).create();
            // The dialog is not shown once the activity has been destroyed.
            if(!this.isDestroyed()) {
                removeAdsDialog.show();
            }
        }
    }

    /**
     * Asks the user to allow ads or subscribe, and stores the answer under gdpr, which onCreate
     * and the Play purchase callbacks read to compute disableApp. Each call builds a new dialog
     * and replaces gdprDialog.
     */
    private void showGDPRPermissionDialog() {

        final SharedPreferences settings = this.getSharedPreferences(TitleView.PREFS_FILE, 0);
        final SharedPreferences.Editor editor = settings.edit();

        gdprDialog = new AlertDialog.Builder(this)
                .setTitle("Allow Advertisements?")
                .setMessage("Data-protection and privacy legislation requires that we obtain your consent to " +
                        "view targeted ads from Google, Meta, AppLovin, OpenX, Media.net, InMobi, PubMatic, Smaato and LiftOff. " +
                        "Their data useage policies can be seen by clicking on their links in our privacy policy. Agreeing to view " +
                        "ads waives the app's monthly subscription, and you can change your mind at any time. Use of the app " +
                        "requires that you either have an active subscription or agree to allow ads.")
                .setNeutralButton(R.string.privacy_policy, (dialog, which) -> {
                    try {
                        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                        emailIntent.setData(Uri.parse("https://www.appmaker.example/privacy/privacy_policy.html"));
                        startActivity(Intent.createChooser(emailIntent, "Open with..."));
                    } catch (Exception e) {

                    }})
                .setNegativeButton(R.string.subscribe, (dialog, whichButton) -> {
                    // Choosing to subscribe records gdpr as false and opens the purchase flow.
                    // disableApp stays true until a store callback confirms the subscription.
                    editor.putBoolean("gdpr", false);
                    editor.apply();
                    showSubscriptionOption();
                    isGDPRDialogVisible = false;
                    dialog.cancel();
                })
                .setPositiveButton("Allow ads", (dialog, whichButton) -> {
                    // Allowing ads unlocks at once by clearing disableApp, and the stored flag
                    // keeps the app unlocked on later starts.
                    editor.putBoolean("gdpr", true);
                    editor.apply();
                    disableApp = false;
                    isGDPRDialogVisible = false;
                    dialog.cancel();
                }).create();

       // The visible flag is set only when the dialog is actually shown.
       if(!this.isDestroyed()) {
           isGDPRDialogVisible = true;
           gdprDialog.show();
       }
    }

    //--------------------------------------------------------------
    //----------------- Begin Amazon Implementation  Block -----------------
    //--------------------------------------------------------------

    final PurchasingListener amazonpurchasingListener = new PurchasingListener() {

        // Only a failed or unsupported user-data request has an effect: a long toast saying there
        // is no account. It is posted through runOnUiThread, so the toast is made on the main
        // thread whatever thread delivers the callback.
        @Override
        public void onUserDataResponse(final UserDataResponse response) {
            final UserDataResponse.RequestStatus status = response.getRequestStatus();
            switch (status) {
                case SUCCESSFUL:
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    final String errorMessage = TitleView.this.getString(R.string.no_account);
                    TitleView.this.runOnUiThread(() -> Toast.makeText(TitleView.this, errorMessage, Toast.LENGTH_LONG).show());
                    break;
            }
        }

        // Answers to the product-data request made in onResume arrive here and change no state.
        @Override
        public void onProductDataResponse(final ProductDataResponse response) {
            //price data isn't displayed in the app
        }

        // A successful purchase reports its receipt as fulfilled, and a failed one that still
        // carries a receipt is reported unavailable. Other statuses do nothing, and no entitlement
        // flag changes here.
        @Override
        public void onPurchaseResponse(final PurchaseResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
                    break;
                case FAILED:
                    if (response.getReceipt() != null) {
                        PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.UNAVAILABLE);
                    }
                    break;
            }

        }

        // Handles one page of receipts. An active remove-ads receipt sets REMOVEADS and unlocks
        // the app, while a cancelled one clears REMOVEADS but leaves disableApp as it was.
        // Receipts for other products are ignored.
        @Override
        public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    final SharedPreferences.Editor editor = TitleView.this.getSharedPreferences(TitleView.PREFS_FILE, 0).edit();
                    // Receipts are applied in order, so the last remove-ads receipt in the page
                    // decides the stored flag; for example, an active receipt followed by a
                    // cancelled one ends with REMOVEADS false.
                    for (final Receipt receipt : response.getReceipts()) {
                        final String sku = receipt.getSku();
                        // Process receipts
                        if(!receipt.isCanceled()) {
                            if (sku.equals("com.tordetor.nasanowt.removeads")) {
                                editor.putBoolean("REMOVEADS", true);
                                editor.apply();
                                removeAdsPurchased = true;
                                disableApp = false;
                            }
                        } else {
                            if (sku.equals("com.tordetor.nasanowt.removeads")) {
                                editor.putBoolean("REMOVEADS", false);
                                editor.apply();
                                removeAdsPurchased = false;
                            }
                        }
                    }
                    // Further pages are requested with reset false, and each page comes back
                    // through this same method.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;
                case FAILED:
                    final String errorMessage = TitleView.this.getString(R.string.iap_unavailable);
                    TitleView.this.runOnUiThread(() -> Toast.makeText(TitleView.this, errorMessage, Toast.LENGTH_SHORT).show());
                    break;
            }
            // Runs for every status, so the menu is rebuilt even after a failed request.
            TitleView.this.runOnUiThread(() -> TitleView.this.invalidateOptionsMenu());
        }
    };

    //END AMAZON

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // Play calls this with the result of a billing flow or a purchase change.
        // removeAdsPurchased is cleared first whatever the response code is. REMOVEADS is
        // rewritten only for OK or already-owned results that carry a non-null list.
        final int response = billingResult.getResponseCode();
        removeAdsPurchased = false;
        switch (response) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                break;
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            // A null list leaves the flag as cleared above and skips the menu refresh.
            if (list != null) {
                final SharedPreferences settings = this.getSharedPreferences(PREFS_FILE, 0);
                final SharedPreferences.Editor editor = settings.edit();
                for (Purchase purchase : list) { //may be multiple purchases in a batch
                    // Each purchase up to and including the subscription passes through
                    // handlePurchase for acknowledgment before the state checks.
                    handlePurchase(purchase);
                    if (purchase.getProducts().contains(REMOVE_ADS_SKU)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        removeAdsPurchased = true;
                        disableApp = false;
                        editor.putBoolean("REMOVEADS", true);
                        editor.apply();
                        break; //we found the sub, so we're done
                    }
                }
                //couldn't find a sub purchase
                if (!removeAdsPurchased) {
                    // Without a subscription, the lock falls back to the stored consent; for
                    // example, gdpr true gives disableApp false.
                    disableApp = !settings.getBoolean("gdpr", false);
                    editor.putBoolean("REMOVEADS", false);
                    editor.apply();
                }
                if(!this.isDestroyed() && !this.isFinishing()) { //no calls if the activity is killed
                    this.runOnUiThread(() -> TitleView.this.invalidateOptionsMenu());
                }
            }
                break;
            // Both unavailable codes and any other unlisted code show the same short toast, while
            // USER_CANCELED stays silent.
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                final String errorMessage = this.getString(R.string.iap_unavailable);
                TitleView.this.runOnUiThread(() -> Toast.makeText(TitleView.this, errorMessage, Toast.LENGTH_SHORT).show());
                break;
            default:
                final String errorMessage2 = this.getString(R.string.iap_unavailable);
                TitleView.this.runOnUiThread(() -> Toast.makeText(TitleView.this, errorMessage2, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Asks Play for the user's owned subscriptions and rebuilds removeAdsPurchased, disableApp and
     * REMOVEADS from the answer. It does nothing when the client is missing or not ready, and a
     * non-OK response leaves all state unchanged.
     */
    private void queryGooglePurchases() {
        if(mBillingClient != null && mBillingClient.isReady()) {
            final QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            mBillingClient.queryPurchasesAsync(
                    queryPurchasesParams,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(
                                @NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                            final SharedPreferences settings = TitleView.this.getSharedPreferences(TitleView.PREFS_FILE, 0);
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // Reset before scanning, so the result depends only on this
                                // response and not on the cached preference.
                                removeAdsPurchased = false;
                                final SharedPreferences.Editor editor = settings.edit();
                                if (purchases.size() > 0) {
                                    //iterate over them and find REMOVE_ADS_SKU
                                    for (Purchase p : purchases) {
                                        if (p.getProducts().contains(REMOVE_ADS_SKU)
                                                && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            removeAdsPurchased = true;
                                            disableApp = false;
                                            editor.putBoolean("REMOVEADS", true);
                                            editor.apply();
                                            break; //we found the sub, so we're done
                                        }
                                    }
                                    //couldn't find a sub purchase
                                    if (!removeAdsPurchased) {
                                        // When the product is not found, the lock is taken from
                                        // the stored consent choice.
                                        disableApp = !settings.getBoolean("gdpr", false);
                                        editor.putBoolean("REMOVEADS", false);
                                        editor.apply();
                                    }
                                } else {
                                    //record the lack of a purchase
                                    editor.putBoolean("REMOVEADS", false);
                                    editor.apply();
                                    removeAdsPurchased = false;
                                }
                                //need to reset the options menu since we know subscriptions status even if product data hasn't been retrieved
                                if(!TitleView.this.isFinishing() && !TitleView.this.isDestroyed()){
                                    TitleView.this.runOnUiThread(() -> TitleView.this.invalidateOptionsMenu());
                                }
                            }
                        }
                    }
            );
        }
    }

    //starts the Google Play billing connection, retrying once if it fails
    private void startBillingConnection() {
        // Cleared first, so callers treat billing as down until the new setup result arrives. The
        // client is built once and reused by retries and by calls from onPrepareOptionsMenu.
        mIsGooglePurchaseConnected = false;
        if(mBillingClient == null) {
            // Purchase updates from this client are delivered to this activity's
            // onPurchasesUpdated.
            mBillingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this) //implementation of onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list)
                    .build();
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On success, product details and owned purchases are queried one after the other.
                // Both answer asynchronously, and each invalidates the menu when its response is
                // OK.
                TitleView.this.mIsGooglePurchaseConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if(TitleView.this.mIsGooglePurchaseConnected) {
                    //connection and product details
                    queryProductDetails();
                    queryGooglePurchases();
                } else if(!retriedBillingConnection) { //try again
                    retriedBillingConnection = true; //error state (only retry once, though)
                    // The retry waits 500 ms and then repeats the whole setup with the same
                    // client.
                    new Handler().postDelayed(TitleView.this::startBillingConnection, 500);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                TitleView.this.mIsGooglePurchaseConnected = false;
                // A disconnect shares the single retry with failed setup, so once either path has
                // retried, later drops are not retried from here. onPrepareOptionsMenu still
                // reconnects while product details are missing.
                if(!retriedBillingConnection) { //try again
                    retriedBillingConnection = true; //error state (only retry once, though)
                    new Handler().postDelayed(TitleView.this::startBillingConnection, 500);
                }
            }
        });
    }

    /**
     * Requests details for the single remove-ads subscription and stores them by product id for
     * the menu and the purchase dialog.
     */
    private void queryProductDetails() {
        final ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(REMOVE_ADS_SKU)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        //if billing is not ready then just forget it, it'll try again later.
        if(mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult result, List<ProductDetails> productDetails) {
                    // Only an OK response with a list updates the map. Entries are overwritten by
                    // product id and never removed.
                    if(result != null) {
                        final int response = result.getResponseCode();
                        if (response == BillingClient.BillingResponseCode.OK) {
                            if(productDetails != null) {
                                for (ProductDetails p : productDetails) {
                                    mProductDetailsMap.put(p.getProductId(), p);
                                }
                                // Rebuilding the menu lets onPrepareOptionsMenu enable the ad-free
                                // item now that details exist.
                                TitleView.this.runOnUiThread(() -> TitleView.this.invalidateOptionsMenu());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Acknowledges a purchase that is in the purchased state and not yet acknowledged, using its
     * purchase token. Pending purchases and already acknowledged ones are left alone.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        final int response = billingResult.getResponseCode();
                    }
                } );
            }
        }
    }

}
