/*
 * Shows a list of space-weather feed titles and, when one is tapped, opens SpaceView with a bundle
 * carrying the title resource, a feed URL and display flags. Unless the stored "REMOVEADS"
 * preference is true, it shows an app-level ad on each start. It also builds an adaptive banner
 * whose width comes from the ad container once layout has run. The banner's lifecycle follows the
 * activity's resume, pause and destroy callbacks, and each of these checks whether a banner exists
 * yet.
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

import java.util.HashSet;

public class SpaceListView extends Activity implements TitleRecyclerViewAdapter.ItemClickListener {

	private TitleRecyclerViewAdapter mRecyclerAdapter;
	private AdView adView;
	private FrameLayout adContainerView;
	private boolean removeAdsPurchased;
	/**
	 * Array order is the on-screen order; clicks are mapped back to these IDs through the adapter,
	 * not by indexing this array.
	 */
	private static final int[] TITLES = new int[] {
			R.string.outlook,
			R.string.solar,
			R.string.imager,
			R.string.visible_light,
			R.string.lasco,
			R.string.solar_wind,
			R.string.swepam,
			R.string.wsa,
			R.string.geospace,
			R.string.aurora,
			R.string.ionosphere,
			R.string.electron,
			R.string.absorption,
	};

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		// Mode 0 is private mode; the preferences only supply the purchase flag read below.
		final SharedPreferences mPrefs = getSharedPreferences("PrefsFile", 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedslist);
		setTitle(R.string.space_weather);
		// These four IDs are handed to the adapter separately from TITLES, marking which entries
		// it treats as headers.
		HashSet<Integer> headers = new HashSet<Integer>(4);
		headers.add(R.string.solar);
		headers.add(R.string.solar_wind);
		headers.add(R.string.geospace);
		headers.add(R.string.ionosphere);
		RecyclerView recyclerView = findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerAdapter = new TitleRecyclerViewAdapter(this, TITLES, headers);

		mRecyclerAdapter.setClickListener(this);
		recyclerView.setAdapter(mRecyclerAdapter);

		// The flag is read only here, and onStart relies on this cached value.
		removeAdsPurchased = mPrefs.getBoolean("REMOVEADS", false);
		if (!removeAdsPurchased) {
			adContainerView = findViewById(R.id.ad_view_container);
			// Since we're loading the banner based on the adContainerView size, we need to wait until this
			// view is laid out before we can get the width.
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
			// The application instance can be null, so the ad call is skipped in that case.
			NASANowtApp thisApp = NASANowtApp.getInstance();
			if (thisApp != null) {
				thisApp.showAd(this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// adView stays null when ads are removed or until the posted loadBanner has run, so every
		// lifecycle hook must check it.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onDestroy() {
		// The banner is released before the superclass tears the activity down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(View view, int position) {
		Intent intent = new Intent(this, SpaceView.class);
		Bundle bundle = new Bundle();
		// The position is resolved through the adapter, so the switch below is keyed on the string
		// resource ID rather than the row index.
		int title = mRecyclerAdapter.getItemResourceID(position);
		bundle.putInt("TITLE", title);

		// A title with no case here, such as the header IDs, sends only TITLE. The .json feeds are
		// marked ANIMATED true and single images false. The outlook entry sets TEXT instead, and
		// the swepam entry sets no flag.
		switch (title) {
			case R.string.absorption:
				bundle.putString("URL", "https://services.swpc.noaa.gov/images/animations/d-rap/global/d-rap/latest.png");
				bundle.putBoolean("ANIMATED", false);
				break;
			case R.string.aurora:
				bundle.putString("URL", "https://services.swpc.noaa.gov/images/animations/ovation/north/latest.jpg");
				bundle.putBoolean("ANIMATED", false);
				break;
			case R.string.electron:
				bundle.putString("URL", "https://services.swpc.noaa.gov/products/animations/us-tec.json");
				bundle.putBoolean("ANIMATED", true);
				break;
			case R.string.imager:
				bundle.putString("URL", "https://services.swpc.noaa.gov/images/animations/suvi/primary/195/latest.png");
				bundle.putBoolean("ANIMATED", false);
				break;
			case R.string.lasco:
				bundle.putString("URL", "https://services.swpc.noaa.gov/products/animations/lasco-c3.json");
				bundle.putBoolean("ANIMATED", true);
				break;
			case R.string.outlook:
				bundle.putString("URL", "https://services.swpc.noaa.gov/images/swx-overview-large.gif");
				bundle.putBoolean("TEXT", true);
				break;
			case R.string.swepam:
				bundle.putString("URL", "https://services.swpc.noaa.gov/images/ace-mag-swepam-24-hour.gif");
				break;
			case R.string.visible_light:
				bundle.putString("URL", "https://services.swpc.noaa.gov/products/animations/sdo-hmii.json");
				bundle.putBoolean("ANIMATED", true);
				break;
			case R.string.wsa:
				bundle.putString("URL", "https://services.swpc.noaa.gov/products/animations/enlil.json");
				bundle.putBoolean("ANIMATED", true);
				break;
		}
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void loadBanner() {
		// Skip if the activity is going away.
		if (isDestroyed() || isFinishing()) {
			return;
		}

		adView = new AdView(this);
		adView.setAdUnitId(NASANowtApp.BANNER_ID);

		View listView = findViewById(R.id.list);
		// The listener is given the list view, which is what it receives to work with when ad
		// events arrive.
		adView.setAdListener(new AdaptiveBannerListener(listView));
		// Clearing first keeps the container holding only this one banner.
		adContainerView.removeAllViews();
		adContainerView.addView(adView);

		AdSize adSize = getAdSize();
		// Set the adaptive ad size to the ad view.
		adView.setAdSize(adSize);

		// Start loading the ad in the background.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		// If the ad hasn't been laid out, default to the full screen width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// The width is in pixels and reads 0 if the container has not been laid out yet.
		float adWidth = adContainerView.getWidth();
		if (adWidth == 0) {
			adWidth = widthPixels;
		}

		// The pixel width is divided by density to get dp. For example, 1080 px at density 2.625
		// gives 411.43, which truncates to 411 dp.
		int adWidthInt = (int) (adWidth / density);
		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthInt);
	}
}
