/*
 * Lets the user pick a point on a world map page shown in a WebView, then opens GIBSView for that
 * point. The chosen X/Y lives in two fields shared by three paths: the page writes it through the
 * WORLDNOW JavaScript bridge, onPageFinished pushes the saved value back into the page, and onStop
 * stores it in preferences so the next launch starts there. Any options menu item packs the
 * current X/Y into a bundle and starts GIBSView, which reads the same keys. A banner ad is added
 * after layout unless ad removal was purchased.
 */
package com.tordetor.NASANowt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class GibsSelectView extends Activity
{
   final static private int EDIT_DIALOG = 11;
   private WebView webView;
   private int xPosition;
   private int yPosition;
   private boolean removeAdsPurchased;
   private AdView adView;
   private FrameLayout adContainerView;
   
   @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.adaptive_webview);

      SharedPreferences sharedPref = getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
      // Preference keys are shared with onStop; each coordinate is 500 until a position has been
      // saved.
      xPosition = sharedPref.getInt("TARGET_XPOS0", 500);
      yPosition = sharedPref.getInt("TARGET_YPOS0", 500);

      webView = findViewById(R.id.webview);
      // JavaScript is needed both for the map page's own script and for the javascript: calls that
      // restore the marker.
      webView.getSettings().setJavaScriptEnabled(true);
      
      // Only methods marked @JavascriptInterface can be called by the page. getPos is called from
      // page script rather than on the UI thread, and it simply overwrites both coordinates.
      class JsObject
      {
         @JavascriptInterface
         public void getPos(int newXPos, int newYPos)
         {
            xPosition = newXPos;
            yPosition = newYPos;
         }
      };
      // The page reaches this object as WORLDNOW.getPos(x, y).
      webView.addJavascriptInterface(new JsObject(), "WORLDNOW");

      webView.setWebViewClient(new WebViewClient()
      {
         @Override
         public void onPageFinished(WebView view, String url)
         {
            // Mark current position
            webView.loadUrl("javascript:" + String.format(Locale.US, "initialPosition(%1$d, %2$d);", xPosition, yPosition));
         }
      });
      webView.loadUrl("file:///android_asset/worldnow.html");
      
      removeAdsPurchased = sharedPref.getBoolean("REMOVEADS", false);
      if (!removeAdsPurchased)
      {
         adContainerView = findViewById(R.id.ad_view_container);

         // Since we're loading the banner based on the adContainerView size, we need to wait until this
         // view is laid out before we can get the width.
         adContainerView.post(new Runnable()
         {
            @Override
            public void run()
            {
               loadBanner();
            }
         });
      }
   }
   
   @Override
   protected void onStop()
   {
      super.onStop();
      
      SharedPreferences sharedPref = getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPref.edit();

      // Saved on every stop, so a later onCreate reads the last point chosen instead of the
      // default.
      editor.putInt("TARGET_XPOS0", xPosition);
      editor.putInt("TARGET_YPOS0", yPosition);
      
      editor.apply(); // Asynchronous save
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.map_view, menu);
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The item id is not checked: every menu item opens GIBSView, passing the current
      // coordinates under the bundle key that GIBSView reads in onCreate.
      Intent intent = new Intent(this, GIBSView.class);
      Bundle b = new Bundle();
      b.putInt("X_POSITION", xPosition);
      b.putInt("Y_POSITION", yPosition);
      intent.putExtra("com.tordetor.nasanowt.showImage", b);
         
      startActivity(intent);
      
      return true;
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      
      // Only an OK result for request code EDIT_DIALOG that carries data updates the position.
      // Missing extras keep the current values, and the marker moves through the same
      // initialPosition call used after a page load.
      if (resultCode == RESULT_OK && requestCode == EDIT_DIALOG && data != null)
      {
         WebView webView = findViewById(R.id.webview);
         xPosition = data.getIntExtra("X_POSITION", xPosition);
         yPosition = data.getIntExtra("Y_POSITION", yPosition);
         
         // Make mapView show the new location
         webView.loadUrl("javascript:" + String.format(Locale.US, "initialPosition(%1$d, %2$d);", xPosition, yPosition));
      }
   }

   private void loadBanner() {
      // Don't load any ad if this activity is destroyed
      if (isDestroyed() || isFinishing() ) return;

      // Create a new ad view.
      adView = new AdView(this);
      adView.setAdUnitId(NASANowtApp.BANNER_ID);
      adView.setAdListener(new AdaptiveBannerListener(webView));
      // As in GIBSView, the container is cleared first, so only one AdView is present.
      adContainerView.removeAllViews();
      adContainerView.addView(adView);

      // Determine the screen width (less decorations) to use for the ad width.
      AdSize adSize = getAdSize();

      // Set the adaptive ad size to the ad view.
      adView.setAdSize(adSize);

      // Start loading the ad in the background.
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
   }

   private AdSize getAdSize() {
      // Determine the screen width (less decorations) to use for the ad width.
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      float densityFactor = outMetrics.density;

      // Pixels divided by density give the dp width the adaptive banner needs. A container that is
      // not yet laid out reports 0, so the full screen width is used instead.
      float adWidthPixels = adContainerView.getWidth();

      // If the ad hasn't been laid out, default to the full screen width.
      if (adWidthPixels == 0) {
         adWidthPixels = outMetrics.widthPixels;
      }
      int adWidth = (int) (adWidthPixels / densityFactor);

      // Get adaptive banner size for the screen's width in complex layouts.
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
   }
}
