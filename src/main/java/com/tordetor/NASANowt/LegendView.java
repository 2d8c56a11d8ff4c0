/*
 * A WebView that shows a single legend image centred in a small page, transparent until an image
 * is loaded. Each constructor sets shouldShow to true and a fully transparent background.
 * createLegendWithUrl then builds the HTML, enables pinch zoom and switches to opaque white.
 * setFrameSize resizes the view only while shouldShow is true.
 */
package com.tordetor.NASANowt;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class LegendView extends WebView
{
   /**
    * Public flag read by setFrameSize; when it is false, resize requests are ignored and the view
    * keeps its current size.
    */
   public boolean shouldShow;
   
   public LegendView(Context context)
   {
      super(context);
      shouldShow = true;
      setBackgroundColor(Color.TRANSPARENT);
   }

   public LegendView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      shouldShow = true;
      setBackgroundColor(Color.TRANSPARENT);
   }

   public LegendView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      shouldShow = true;
      setBackgroundColor(Color.TRANSPARENT);
   }
   
   public LegendView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
   {
      super(context, attrs, defStyle, defStyleRes);
      shouldShow = true;
      setBackgroundColor(Color.TRANSPARENT);
   }

   public void setFrameSize(int width, int height)
   {
      if (shouldShow)
      {
         // The view must already have layout params, normally from being added to a parent. The
         // params are changed in place and requestLayout applies them.
         ViewGroup.LayoutParams params = getLayoutParams();
         
         params.width = width;
         params.height = height;
         
         requestLayout();
      }
   }
   
   public void createLegendWithUrl(String imageUrl)
   {
      WebSettings settingsManager = getSettings();
      settingsManager.setSupportZoom(true);
      settingsManager.setBuiltInZoomControls(true);
      settingsManager.setDisplayZoomControls(false);

      // The image is capped at 95% of the width and 90% of the height and centred horizontally;
      // imageUrl goes into the src attribute exactly as given.
      String source = 
            "<!DOCTYPE html>" +
            "<html>" +
            "<head>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
            "<style type=\"text/css\">" +
            "body{" +
               "padding:0;margin:0;top:0;left:0;width:100%;height:100%;" +
            "}" +
            "img{" +
               "display:block;max-width:95%;max-height:90%;margin:auto;" +
            "}" +
            "</style>" +
            "</head>" +
            "<body><div id=\"content\"><img src=\"" + imageUrl + "\" /></div></body></html>";
      loadDataWithBaseURL(null, source, "text/html", "UTF-8", null);
      
      // The opaque white set after loading replaces the transparent background set by the
      // constructor.
      setBackgroundColor(Color.WHITE);
   }
}
