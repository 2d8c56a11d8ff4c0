/*
 * Shows a 2x2 block of satellite imagery tiles around a map position in a WebView, with zoom and
 * share actions and an optional banner ad. onCreate reads the X/Y position from the launching
 * intent's bundle, sets the date to yesterday and the zoom level to 0, then calls displayImage.
 * displayImage turns the position into tile row and column numbers and loads an HTML table of four
 * tile URLs. The zoom menu items change zoomFactor and then recompute multiplier and satTile
 * together before calling displayImage again, so those three fields must always be updated as a
 * set. The banner is created only after the ad container is laid out, and it is paused, resumed
 * and destroyed with the activity.
 */
package com.tordetor.NASANowt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class GIBSView extends Activity
{
   private static final String BASEURL = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/VIIRS_SNPP_CorrectedReflectance_TrueColor/default/";
   private static final String BASEURL_AQUA = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/MODIS_Aqua_CorrectedReflectance_TrueColor/default/";
   private static final String BASEURL_TERRA = "https://gibs.earthdata.nasa.gov/wmts/epsg4326/best/MODIS_Terra_CorrectedReflectance_TrueColor/default/";
   /**
    * HTML prefix for the tile page. The table is fixed at 1024 by 1024 pixels and each cell takes
    * half of each side, so every one of the four tiles is drawn at 512 by 512. displayImage
    * appends the rows and the closing tags.
    */
   private static final String HEADER = "<!DOCTYPE html><html><head><style type=\"text/css\">body{margin:0;padding:0;left:0;top:0;width:100%;height:100%;}table{margin:0px;padding:0px;left:0px;top:0px;width:1024px;height:1024px;table-layout:fixed;border-collapse:collapse;}td{margin:0;padding:0;left:0;top:0;width:50%;height:50%;}img{margin:0;padding:0;left:0;top:0;width:100%;height:100%;}#image{margin:0;padding:0;left:0;top:0;width:100%;height:100%;overflow:scroll;}</style></head><body><div id=\"image\"><table>";
   private static final double offsetMultiplier = 0.8898836477; // XXX Magic number!
   /**
    * Highest zoomFactor allowed. Zoom out stops here, so satTile never drops below satTileMatrix
    * minus 3, which is 5.
    */
   private static final int maxZoomLevel = 3;
   /**
    * Tile matrix used at zoomFactor 0. Each zoom-out step subtracts one, giving matrices 8, 7, 6
    * and 5.
    */
   private static final int satTileMatrix = 8;

   private WebView webView;
   private ProgressDialog progress = null;
   private int xPosition;
   private int yPosition;
   private String timeParameter;
   /**
    * Tiles per degree at the current zoom: offsetMultiplier divided by 2 to the power zoomFactor,
    * so it halves with every zoom-out step.
    */
   private double multiplier;
   /**
    * Tile matrix number placed in the tile URLs; it is always satTileMatrix minus zoomFactor.
    */
   private int satTile;
   /**
    * Level 0 is the most detailed view and maxZoomLevel is the widest.
    */
   private int zoomFactor;
   private boolean removeAdsPurchased;
   private AdView adView;
   private FrameLayout adContainerView;

   @SuppressLint("SetJavaScriptEnabled")
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.adaptive_webview);
      webView = findViewById(R.id.webview);
      WebSettings settingsManager = webView.getSettings();
      settingsManager.setSupportZoom(true);
      settingsManager.setBuiltInZoomControls(true);
      settingsManager.setDisplayZoomControls(false);

      webView.setWebViewClient(new WebViewClient()
      {
         @Override
         public void onPageFinished(WebView view, String url)
         {
            if (progress != null && progress.isShowing())
            {
               progress.dismiss();
            }
         }
      });
      
      // Must exist before displayImage runs, because displayImage shows this dialog at once and
      // onPageFinished dismisses it.
      progress = new ProgressDialog(this);
      progress.setMessage("Loading the image...");
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      
      Intent launchIntent = getIntent();
      // The bundle is required: GibsSelectView fills X_POSITION and Y_POSITION under this key, and
      // a launch without the bundle fails on the next line.
      Bundle data = launchIntent.getBundleExtra("com.tordetor.nasanowt.showImage");
      xPosition = data.getInt("X_POSITION");
      yPosition = data.getInt("Y_POSITION");
      Calendar cal = Calendar.getInstance();
      // Dates go into tile URLs as yyyy-MM-dd in the US locale, so the digits stay ASCII whatever
      // the device locale.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      cal.add(Calendar.DATE, -1); // We use yesterday's image by default
      timeParameter = df.format(cal.getTime());
      
      // Percent scale for the WebView; 100 shows the 1024-pixel tile table at its own size.
      int initialScale = 100;
      @SuppressWarnings("deprecation")
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      
      // Uses the screen side that runs along the orientation: the height in portrait and the width
      // in landscape. For example, a 2400-pixel side gives a scale of 240, while a side of 1024 or
      // less leaves 100.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
      {
         // Scale by 10% width and height
         if (metrics.heightPixels > 1024) initialScale = metrics.heightPixels / 10; // Avoid any scale adjustment that would be a reduction in best image
      }
      else
      {
         if (metrics.widthPixels > 1024) initialScale = metrics.widthPixels / 10; // Avoid any scale adjustment that would be a reduction in best image
      }
      webView.setInitialScale(initialScale);

      // Starts at the most detailed level; multiplier and satTile are derived from zoomFactor here
      // the same way as in the zoom menu handlers.
      zoomFactor = 0;
      multiplier = offsetMultiplier / (1 << zoomFactor);
      satTile = satTileMatrix - zoomFactor;
      
      displayImage();
      
      SharedPreferences sharedPref = getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
      removeAdsPurchased = sharedPref.getBoolean("REMOVEADS", false);
      // When the purchase flag is set, adView and adContainerView stay null, so the lifecycle
      // methods check adView before using it.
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
   protected void onStart()
   {
      super.onStart();
      // This is apart from the banner: an app-level ad is shown on each start unless ads were
      // removed, and nothing happens if the application instance is null.
      if (!removeAdsPurchased)
      {
         NASANowtApp app = NASANowtApp.getInstance();
         if (app != null) app.showAd(this);
      }
   }
      
   @Override
   protected void onResume()
   {
      super.onResume();
      if (adView != null) adView.resume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      if (adView != null) adView.pause();
   }

   @Override
   protected void onDestroy()
   {
      // Dismisses the loading dialog if a page is still loading, so the dialog does not outlive
      // its window.
      if (progress != null && progress.isShowing())
      {
         progress.dismiss();
      }
      if (adView != null) adView.destroy();
      super.onDestroy();
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.gibs_view, menu);
      menu.findItem(R.id.zoom_in).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menu.findItem(R.id.zoom_out).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      return true;
   }
   
   // onPrepareOptionsMenu will be run whenever the menu must be redrawn.
   // This will happen when the view is first created, and whenever the
   // zoom button is clicked.
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean result = super.onPrepareOptionsMenu(menu);
      
      if (result)
      {
         // Zoom in is enabled only when zoomFactor is above 0, and zoom out only while it is below
         // maxZoomLevel. At level 0 only zoom out works; at level 3 only zoom in works.
         menu.findItem(R.id.zoom_in).setEnabled(zoomFactor > 0);
         menu.findItem(R.id.zoom_out).setEnabled(zoomFactor < maxZoomLevel);
      }
      
      return result;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
      // Lowers zoomFactor for more detail. The bounds check repeats the menu enable rule, so a
      // click past the limit does nothing. invalidateOptionsMenu then reruns onPrepareOptionsMenu
      // to refresh which buttons are enabled.
      case R.id.zoom_in:
         if (zoomFactor > 0)
         {
            zoomFactor--;
            multiplier = offsetMultiplier / (1 << zoomFactor);
            satTile = satTileMatrix - zoomFactor;
            displayImage();
            invalidateOptionsMenu();
         }
         return true;
         
      case R.id.zoom_out:
         if (zoomFactor < maxZoomLevel)
         {
            // Example: going from level 0 to level 1 halves multiplier and moves satTile from 8 to
            // 7, so the same position falls in a tile of a coarser matrix.
            zoomFactor++;
            multiplier = offsetMultiplier / (1 << zoomFactor);
            satTile = satTileMatrix - zoomFactor;
            displayImage();
            invalidateOptionsMenu();
         }
         return true;

      case R.id.share:
         // Returns false without sharing when external storage is not mounted, even though the
         // image is written to the app's internal files directory.
         if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
         // We are going to take a screenshot of what we are displaying, save it to
         // our FileProvider directory, then share it.
         try
         {
            // Captures the whole window's drawing cache and crops out the WebView's on-screen
            // rectangle, so the shared PNG matches what is visible, including any zoom the user
            // applied.
            View v = webView.getRootView();
            v.setDrawingCacheEnabled(true);
            Rect r = new Rect();
            webView.getGlobalVisibleRect(r);
            Bitmap b = Bitmap.createBitmap(v.getDrawingCache(), r.left, r.top, webView.getWidth(), webView.getHeight());
            v.setDrawingCacheEnabled(false);

            // Now write the screenshot into a PNG file
            File bitmapFile = new File(getFilesDir(), "NASANowt.png");
            // The PNG is compressed and written before the share intent below is built, so the
            // receiving app finds the whole file.
            try (FileOutputStream fos = new FileOutputStream(bitmapFile);
               BufferedOutputStream buf = new BufferedOutputStream(fos, 8192))
            {
               b.compress(Bitmap.CompressFormat.PNG, 100, buf);
               buf.flush();
            }
            catch (Exception e1)
            {
               // We can't share the image on an exception
               bitmapFile.delete();
               return false;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The content URI uses the same file name as the file written above, so the receiving
            // app reads NASANowt.png through DataProvider rather than from a file path.
            String fullContentURI = DataProvider.CONTENT_URI.toString() + "NASANowt.png";
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fullContentURI));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_title));
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
            return true;
         }
         catch (Exception e)
         {
            // We can't share the image on an exception
            return false;
         }

      default:
         return super.onOptionsItemSelected(item);
      }
   }
   
   private void displayImage()
   {
      progress.show();

      // Maps X linearly to longitude: 600 gives 0 degrees and every 3.3333 units is one degree, so
      // 0 gives about -180 and 1200 about 180.
      double longitude = (xPosition - 600) / 3.3333; // -180 to 180 longitude
      // Y becomes latitude through atan(sinh(...)), the inverse Mercator formula, and is then
      // converted from radians to degrees by multiplying by 57.2958. At Y = 508 the argument is 0,
      // so the latitude is 0.
      double latitude = Math.atan(Math.sinh((508 - yPosition) / 190.9552)) * 57.2958;
      
      // Position in tiles of the selected tile matrix
      double xPositionInTiles = (longitude + 180) * multiplier;
      // Tile rows count down from latitude 90, so north is row 0 and rows grow southward; columns
      // count eastward from longitude -180.
      double yPositionInTiles = (90 - latitude) * multiplier;
      double xFract = xPositionInTiles % 1;
      double yFract = yPositionInTiles % 1;
      
      int firstX = (int)xPositionInTiles;
      int firstY = (int)yPositionInTiles;
      int lastX, lastY;
      
      // Determine whether we need the tiles to the upper right,
      // the upper left, the lower right, or the lower left
      if (xFract > 0.5)
      {
         lastX = firstX + 1;
      }
      else
      {
         lastX = firstX;
         firstX--;
      }
      
      if (yFract > 0.5)
      {
         lastY = firstY + 1;
      }
      else
      {
         lastY = firstY;
         firstY--;
      }
      
      // Builds a two-row table. The first row is firstY with columns firstX then lastX, and the
      // second row is lastY, so the four tiles join in their geographic order.
      String imageText = HEADER +
          "<tr><td><img src=\"" + BASEURL + "/" + timeParameter + "/EPSG4326_250m/" + satTile + "/" + firstY + "/" + firstX + ".jpg\" alt=\"Tile\"></td>" +
             "<td><img src=\"" + BASEURL + "/" + timeParameter + "/EPSG4326_250m/" + satTile + "/" + firstY + "/" + lastX + ".jpg\" alt=\"Tile\"></td></tr>" +
          "<tr><td><img src=\"" + BASEURL + "/" + timeParameter + "/EPSG4326_250m/" + satTile + "/" + lastY + "/" + firstX + ".jpg\" alt=\"Tile\"></td>" +
             "<td><img src=\"" + BASEURL + "/" + timeParameter + "/EPSG4326_250m/" + satTile + "/" + lastY + "/" + lastX + ".jpg\" alt=\"Tile\"></td></tr>" +
          "</table></div></body></html>";

      // Every tile src is an absolute URL, so no base URL is given. onPageFinished dismisses the
      // progress dialog shown at the start of this method.
      webView.loadDataWithBaseURL(null, imageText, "text/html", "UTF-8", null);
   }

   private void loadBanner()
   {
      // Don't load any ad if this activity is destroyed
      if (isDestroyed() || isFinishing()) return;

      // Create a new ad view.
      adView = new AdView(this);
      adView.setAdUnitId(NASANowtApp.BANNER_ID);
      adView.setAdListener(new AdaptiveBannerListener(webView));
      // Clears the container first, so a repeated call leaves only one banner.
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

   private AdSize getAdSize()
   {
      // Determine the screen width (less decorations) to use for the ad width.
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      float densityFactor = outMetrics.density;

      // The ad width comes from the container's laid-out width in pixels, converted to
      // density-independent units. For example, 1080 pixels at density 2.625 gives 411.
      float adWidthPixels = adContainerView.getWidth();

      // If the ad hasn't been laid out, default to the full screen width.
      if (adWidthPixels == 0)
      {
         adWidthPixels = outMetrics.widthPixels;
      }
      int adWidth = (int) (adWidthPixels / densityFactor);

      // Get adaptive banner size for the screen's width in complex layouts.
      return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
   }
}
