/*
 * Resizes a view inside a RelativeLayout according to the banner ad's load result. When an ad
 * loads, the view wraps its content and sits above the ad container. When loading fails, the view
 * fills its parent.
 */
package com.tordetor.NASANowt;

import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class AdaptiveBannerListener extends AdListener {

    private final View view;

    private final RelativeLayout.LayoutParams layoutParams;

    public AdaptiveBannerListener(View view) {
        this.view = view;
        // The view must already be in a RelativeLayout, or this cast throws ClassCastException.
        // The same params object is changed and reapplied in both callbacks.
        layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    @Override
    public void onAdLoaded() {
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.ad_view_container);
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Only the height changes here, so an ABOVE rule added by an earlier successful load stays
        // in place.
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }
}
