package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;

public class FeedView extends Activity implements
        FeedRecyclerViewAdapter.ItemClickListener,
        FeedParserFragment.ParserCallback {

    private static final String TAG_TASK_FRAGMENT = "task_fragment";
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private ProgressDialog progress = null;
    private FeedRecyclerViewAdapter mRecyclerAdapter;
    private AdView adView;
    private FeedParserFragment parserFragment;
    private FrameLayout adContainerView;
    private boolean removeAdsPurchased;

    /**
     * Called when the activity is starting. This is where most initialization
     * should go: calling setContentView(int) to inflate the
     * activity's UI and associating data with widgets.
     *
     * @param savedInstanceState The current state of this saved or created FeedView instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedslist);
        Bundle b = getIntent().getExtras();
        if (b == null)
            return;
        setTitle(b.getInt("TITLE"));
        String inputURL = b.getString("URL");

        progress = new ProgressDialog(this);
        progress.setMessage("Loading...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        RecyclerView recyclerView = findViewById(R.id.list);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this, mLayoutManager.getOrientation()));

        // shown when the feed has no items
        View emptyView = findViewById(R.id.empty_view);

        // find the retained fragment on activity restarts
        FragmentManager fm = getFragmentManager();
        // After a configuration change the retained fragment already holds the parsed list, so it
        // is shown at once without a new download.
        parserFragment = (FeedParserFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);

        if (parserFragment == null) {
            // show progress while the rss feed is loading
            if (!isDestroyed())
                progress.show();

            parserFragment = FeedParserFragment.newInstance(inputURL);
            // A fragment with no UI, added only by tag, so the lookup above finds it again.
            fm.beginTransaction().add(parserFragment, TAG_TASK_FRAGMENT).commit();
        } else {
            // show contents from existing fragment
            if (parserFragment.feedList.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                mRecyclerAdapter = new FeedRecyclerViewAdapter(this, parserFragment.feedList);
                mRecyclerAdapter.setClickListener(FeedView.this);
                recyclerView.setAdapter(mRecyclerAdapter);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        // The same preference key decides both the banner here and the interstitial in onStart.
        SharedPreferences prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
        removeAdsPurchased = prefs.getBoolean("REMOVEADS", false);
        if (!removeAdsPurchased) {
            adContainerView = findViewById(R.id.ad_view_container);
            // Since we're loading the banner based on the adContainerView size,
            // we need to wait until this view is laid out before we can get the
            // width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!removeAdsPurchased) {
            // show interstitial ad
            NASANowtApp myApp = NASANowtApp.getInstance();
            if (myApp != null)
                myApp.showAd(FeedView.this);
        }
    }

    @Override
    protected void onResume() {
        // Resume the Google Mobile Ads SDK banner when the app is resumed.
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        // Pause the Google Mobile Ads SDK banner when the app is paused.
        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    protected void onDestroy() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        }
        // Destroy the Google Mobile Ads SDK banner.
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    /**
     * Callback for when parserFragment finished parsing the
     * rss feed. This is called by the parserFragment instance.
     */
    @Override
    public void onTaskCompleted() {
        // Parser callbacks come from the OkHttp thread, so all view work is moved to the UI thread
        // here.
        runOnUiThread(() -> {
            // return because it's possible that onTaskCompleted
            // could be called when this activity is finishing
            if (isDestroyed() || isFinishing())
                return;

            RecyclerView recyclerView = findViewById(R.id.list);
            if (recyclerView == null) {
                return;
            }

            if (progress != null) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
            // give the RecyclerView a new layout manager
            recyclerView.setLayoutManager(new LinearLayoutManager(FeedView.this));
            View emptyView = findViewById(R.id.empty_view);

            if (parserFragment != null) {
                if (parserFragment.feedList.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // set the adapter for the RecyclerView
                    mRecyclerAdapter = new FeedRecyclerViewAdapter(this, parserFragment.feedList);
                    mRecyclerAdapter.setClickListener(FeedView.this);
                    recyclerView.setAdapter(mRecyclerAdapter);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Catches click events from the list and
     * starts the detail view activity.
     * "position" starts with 0
     */
    @Override
    public void onItemClick(View view, int position) {
        // mRecyclerAdapter is set whenever rows are shown, so a click always has an adapter to
        // read from.
        FeedItem item = mRecyclerAdapter.getItem(position);
        Intent p = new Intent(FeedView.this, FeedDetailView.class);

        Bundle b = new Bundle();
        b.putString("TITLE", item.title);
        b.putString("LINK", item.link);

        p.putExtras(b);
        startActivity(p);
    }

    /**
     * Load the banner ad.
     */
    private void loadBanner() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Instantiate a banner view
        adView = new AdView(this);
        adView.setAdUnitId(NASANowtApp.BANNER_ID);

        // Find the RecyclerView in the view hierarchy
        View mListView = findViewById(R.id.list);

        // listen for banner events with the list attached
        adView.setAdListener(new AdaptiveBannerListener(mListView));

        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        @SuppressWarnings("deprecation")
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
