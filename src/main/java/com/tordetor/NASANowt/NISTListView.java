/*
 * Shows a fixed list of topic titles and opens FeedView with the RSS URL and title resource of the
 * tapped topic. The list is built only when the starting intent has extras, and its title comes
 * from the "TITLE" int extra. Unless the "REMOVEADS" preference is true, the activity loads an
 * adaptive banner once the container has been laid out, passes pause, resume and destroy on to it,
 * and asks the application object to show its interstitial on each start. Positions map to string
 * resource IDs through the adapter, and onItemClick switches on those IDs to pick the URL.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class NISTListView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener {

    /**
     * Turns a clicked position back into the string resource ID that onItemClick switches on.
     */
    private TitleRecyclerViewAdapter mRecyclerAdapter;
    /**
     * Stays null until loadBanner runs, which is why each lifecycle method checks it first.
     */
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Assigned after the early return in onCreate, so it keeps its default of false when the
     * intent has no extras.
     */
    private boolean removeAdsPurchased;

    /**
     * Sets the display order. Each entry needs a matching case in onItemClick; otherwise FeedView
     * gets a title but no "URL" extra.
     */
    private static final int[] TITLES = {R.string.advanced_communications,
            R.string.bioscience,
            R.string.building,
            R.string.chemistry,
            R.string.electronics,
            R.string.energy,
            R.string.environment,
            R.string.fire,
            R.string.forensic,
            R.string.health,
            R.string.it,
            R.string.manufacturing,
            R.string.materials,
            R.string.math,
            R.string.metrology,
            R.string.nanotechnology,
            R.string.neutron,
            R.string.performance,
            R.string.physics,
            R.string.safety,
            R.string.resilience,
            R.string.standards,
            R.string.transportation};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate but only read later, after the list is set up.
        SharedPreferences prefs = getSharedPreferences( "PrefsFile",0);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedslist);
        Bundle extras = getIntent().getExtras();
        // With no extras the layout stays empty: no adapter, no title and no banner.
        if (extras == null) {
            return;
        }
        // The extra holds a string resource ID, so setTitle(int) resolves it to text.
        setTitle(extras.getInt("TITLE"));

        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Passes the resource ID array straight in; the third argument is null.
        mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, null);
        mRecyclerAdapter.setClickListener(this);
        recyclerView.setAdapter(mRecyclerAdapter);

        removeAdsPurchased = prefs.getBoolean("REMOVEADS",false);

        if (!removeAdsPurchased) {
            adContainerView = findViewById(R.id.ad_view_container);

            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after the container's first layout pass, so getAdSize
                    // can read a real width.
                    loadBanner();

                }
            });
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Show a loaded interstitial, if any
        if (!removeAdsPurchased) {
            // Checked for null because getInstance returns null until the application's onCreate
            // has run.
            NASANowtApp app = NASANowtApp.getInstance();
            if (app != null) {
                // Nothing happens unless an interstitial is loaded and has not yet been shown.
                app.showAd(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are passed to the banner only if one was created.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The banner is destroyed before super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }


    @Override
    public void onItemClick(View view, int position) {
        Intent i = new Intent(this, FeedView.class);
        Bundle bundle = new Bundle();
        // The switch uses the resource ID, not the position, so reordering TITLES keeps each title
        // paired with its URL.
        int title = mRecyclerAdapter.getItemResourceID(position);
        // An ID with no case falls through silently, leaving only "TITLE" in the bundle.
        switch (title) {
            case R.string.advanced_communications:
                bundle.putString("URL", "https://www.nist.gov/news-events/Advanced%20communications/rss.xml");
                break;
            case R.string.bioscience:
                bundle.putString("URL", "https://www.nist.gov/news-events/bioscience/rss.xml");
                break;
            case R.string.building:
                bundle.putString("URL", "https://www.nist.gov/news-events/Buildings%20and%20Construction/rss.xml");
                break;
            case R.string.chemistry:
                bundle.putString("URL", "https://www.nist.gov/news-events/chemistry/rss.xml");
                break;
            case R.string.electronics:
                bundle.putString("URL", "https://www.nist.gov/news-events/electronics/rss.xml");
                break;
            case R.string.energy:
                bundle.putString("URL", "https://www.nist.gov/news-events/energy/rss.xml");
                break;
            case R.string.environment:
                bundle.putString("URL", "https://www.nist.gov/news-events/environment/rss.xml");
                break;
            case R.string.fire:
                bundle.putString("URL", "https://www.nist.gov/news-events/fire/rss.xml");
                break;
            case R.string.forensic:
                bundle.putString("URL", "https://www.nist.gov/news-events/forensics/rss.xml");
                break;
            case R.string.health:
                bundle.putString("URL", "https://www.nist.gov/news-events/health/rss.xml");
                break;
            case R.string.it:
                bundle.putString("URL", "https://www.nist.gov/news-events/information%20technology/rss.xml");
                break;
            case R.string.manufacturing:
                bundle.putString("URL", "https://www.nist.gov/news-events/manufacturing/rss.xml");
                break;
            case R.string.materials:
                bundle.putString("URL", "https://www.nist.gov/news-events/materials/rss.xml");
                break;
            case R.string.math:
                bundle.putString("URL", "https://www.nist.gov/news-events/Mathematics%20and%20Statistics/rss.xml");
                break;
            case R.string.metrology:
                bundle.putString("URL", "https://www.nist.gov/news-events/metrology/rss.xml");
                break;
            case R.string.nanotechnology:
                bundle.putString("URL", "https://www.nist.gov/news-events/nanotechnology/rss.xml");
                break;
            case R.string.neutron:
                bundle.putString("URL", "https://www.nist.gov/news-events/Neutron%20research/rss.xml");
                break;
            case R.string.performance:
                bundle.putString("URL", "https://www.nist.gov/news-events/Performance%20excellence/rss.xml");
                break;
            case R.string.physics:
                bundle.putString("URL", "https://www.nist.gov/news-events/physics/rss.xml");
                break;
            case R.string.resilience:
                bundle.putString("URL", "https://www.nist.gov/news-events/resilience/rss.xml");
                break;
            case R.string.safety:
                bundle.putString("URL", "https://www.nist.gov/news-events/Public%20safety/rss.xml");
                break;
            case R.string.standards:
                bundle.putString("URL", "https://www.nist.gov/news-events/standards/rss.xml");
                break;
            case R.string.transportation:
                bundle.putString("URL", "https://www.nist.gov/news-events/transportation/rss.xml");
                break;

        }
        // FeedView gets the same resource ID that was shown in the list.
        bundle.putInt("TITLE", title);
        i.putExtras(bundle);
        startActivity(i);
    }

    /** Loads an adaptive banner into the ad container */
    private void loadBanner(){
        // The posted runnable can run after the activity is finishing, so no banner is built in
        // that case.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        adView = new AdView(this);
        adView.setAdUnitId(NASANowtApp.BANNER_ID);

        // The list view is handed to AdaptiveBannerListener along with the banner.
        final View adTarget = this.findViewById(R.id.list);

        adView.setAdListener (new AdaptiveBannerListener (adTarget));
        // Clearing first keeps at most one banner in the container, even if loadBanner runs again.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);



        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        // A plain request with no network extras is built here, separate from the application's
        // cached request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.

        adView.loadAd(adRequest);


    }

    /**
     * Converts the container width in pixels to density-independent pixels. Example: 1080 px at
     * density 2.75 gives 392.7, which is truncated to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            // A width of 0 means the container has not been laid out yet, so the full screen width
            // in pixels is used instead.
            adWidthPixels = outMetrics.widthPixels;
        }

        // The int cast truncates and does not round.
        int adWidth = (int) (adWidthPixels / density);

        // The library picks a banner height that fits this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

}
