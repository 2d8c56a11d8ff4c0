/*
 * Shows one space-weather view in a WebView, in one of three modes picked by intent extras: an
 * animated image loop, a static image page, or an image above a fetched text forecast. onCreate
 * loads a bundled page or starts a fetch, and onPageFinished then finishes the mode-specific
 * setup. In animated mode the page load and the OkHttp image-list fetch run independently, and
 * each side records its completion in a flag. Whichever finishes second hands the list to the page
 * script. A spinner dialog shown in onCreate is dismissed by page script, by the text-mode page
 * load, or by any failure path, which swaps in the NO_IMAGE page.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceView extends Activity {
	/**
	 * Fallback page loaded with a null base URL on every fetch failure, parse failure or too-short
	 * image list.
	 */
	private static final String NO_IMAGE = "<!DOCTYPE html><html><head><style type=\"text/css\">body{font-size:100%;line-height:1.25em;background-color:#F9F9F9;}h2{text-align:center;font-family:\"Droid Sans\",sans-serif;font-weight:bold;font-size:1.25em;color:#4A4A4A;}</style></head><body><h2>The image is currently unavailable.<br />Please try again later.</h2></body></html>";

	private WebView webView;
	private ProgressDialog progress = null;
	/**
	 * Meaning depends on the mode: the JSON list to fetch when animated, the argument to
	 * loadspaceweather when static, and the img src when text.
	 */
	private String theURL;
	private boolean isAnimated;
	private boolean hasText;
	private String imageArray;
	/**
	 * Set on the UI thread once imageArray is ready, and checked by onPageFinished so the image
	 * list is passed to the page only after both are done.
	 */
	private boolean imageListLoaded = false;
	private boolean htmlLoaded = false;
	private boolean removeAdsPurchased;
	/**
	 * True while the loop is playing, so the menu offers pause; toggled by the menu handler and
	 * read in onPrepareOptionsMenu.
	 */
	private boolean showPauseIcon;

	@Override
	protected void onCreate(Bundle b) {
		SharedPreferences settings = getSharedPreferences("PrefsFile", 0);
		super.onCreate(b);
		setContentView(R.layout.adaptive_webview);
		Bundle extras = getIntent().getExtras();
		// Without extras the WebView is never set up and no content loads.
		if (extras == null)
			return;

		// The title extra is a string resource ID; the default -1 (or any non-positive value)
		// keeps the activity's own title.
		int title = extras.getInt("TITLE", -1);
		if (title > 0)
			setTitle(title);
		theURL = extras.getString("URL");

		isAnimated = extras.getBoolean("ANIMATED", false);
		hasText = extras.getBoolean("TEXT", false);

		// Shown before any load starts so each mode's completion or failure path has a dialog to
		// dismiss.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_message));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.show();

		showPauseIcon = true;

		webView = findViewById(R.id.webview);
		final WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		// Exposed to page script under the name in addJavascriptInterface; the page calls
		// finishedLoading() to close the spinner once its own content is ready.
		class JsObject {
			@JavascriptInterface
			public void finishedLoading() {
				if (progress != null && progress.isShowing())
					progress.dismiss();
			}
		}
		webView.addJavascriptInterface(new JsObject(), "NOAANOW");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Posted to the UI thread so htmlLoaded and imageListLoaded are read and written
				// on one thread, the same one the fetch callbacks post to.
				runOnUiThread(() -> {
					htmlLoaded = true;
					if (isAnimated) {
						// If the image list is still being fetched, the fetch callback makes this
						// call instead once it sees htmlLoaded.
						if (imageListLoaded)
							webView.evaluateJavascript("loadImages("+imageArray+");", null);
					}
					else if (!hasText) {
						// quote() turns the URL into an escaped JS string literal before it is
						// spliced into the script.
						webView.evaluateJavascript("loadspaceweather("+JSONObject.quote(theURL)+");", null);
					}
					else {
						// Text mode builds its whole page in Java, so the page finishing loading
						// is the point where the spinner goes.
						if (progress != null && progress.isShowing())
							progress.dismiss();
					}
				});
			}
		});
		// Animated mode starts the bundled page and the list fetch together; the two meet through
		// the loaded flags.
		if (isAnimated) {
			webView.loadUrl("file:///android_asset/spaceloop.html");
			loadImages();
		}
		else {
			if (hasText) {
				loadOverview();
			}
			else {
				webView.loadUrl("file:///android_asset/radarstatic.html");
			}
		}

		removeAdsPurchased = settings.getBoolean("REMOVEADS", false);

	}

	@Override
	protected void onDestroy() {
		if (progress != null && progress.isShowing())
			progress.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.space_menu, menu);
		// Play and pause only drive the animation loop, so the other modes drop both items.
		if (!isAnimated) {
			menu.removeItem(R.id.pause);
			menu.removeItem(R.id.play);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Exactly one of pause and play is visible, chosen from showPauseIcon; findItem returns
		// null for the items removed in non-animated mode.
		boolean bReturn = super.onPrepareOptionsMenu(menu);
		if (bReturn) {
			MenuItem pause = menu.findItem(R.id.pause);
			if (pause != null)
				pause.setVisible(showPauseIcon);
			MenuItem play = menu.findItem(R.id.play);
			if (play != null)
				play.setVisible(!showPauseIcon);
		}
		return bReturn;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		case R.id.pause:
		case R.id.play:
			// Both items call the same page toggle; flipping showPauseIcon and invalidating the
			// menu reruns onPrepareOptionsMenu to swap the visible icon.
			webView.loadUrl("javascript:toggleLoop();");
			showPauseIcon = !showPauseIcon;
			invalidateOptionsMenu();
			return true;
		}
	}

	/**
	 * Fetches a JSON array of objects with a relative "url" field, keeps a thinned subset as
	 * absolute URLs in imageArray, and passes it to the loop page.
	 */
	private void loadImages() {
		NASANowtApp myApp = NASANowtApp.getInstance();
		if (myApp == null) return;
		OkHttpClient okhttpClient = myApp.getOkhttpClient();
		final WeakReference<SpaceView> activityRef = new WeakReference<>(this);
		final Request request = new Request.Builder()
				.url(theURL)
				.build();

		okhttpClient.newCall(request).enqueue(new Callback() {
			final SpaceView activity = activityRef.get();
			@Override
			public void onFailure(Call call, IOException e) {
				if (activity != null) {
					runOnUiThread(() -> {
						if (progress != null && progress.isShowing())
							progress.dismiss();
						webView.loadDataWithBaseURL(null, NO_IMAGE, "text/html", "UTF-8", null);
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					String remoteText = response.body().string();
					JSONArray items = new JSONArray(remoteText);
					// Step grows with list length to cap the frame count: 120 entries use step 3
					// and keep indices 0, 3, …, 117 (40 frames); 201 entries use step 5 and keep 0
					// to 200 (41 frames); up to 50 entries keep all.
					int size = items.length(), step = 1;

					JSONArray images = new JSONArray();

					// Thin out long image lists
					if (size > 200)
						step = 5;
					else if (size > 150)
						step = 4;
					else if (size > 100)
						step = 3;
					else if (size > 50)
						step = 2;

					for (int i = 0; i < size; i += step) {
						JSONObject entry = items.getJSONObject(i);
						// Prepends the fixed service host so each relative path becomes a full
						// image URL.
						images.put("https://services.swpc.noaa.gov" + entry.getString("url"));
					}
					imageArray = images.toString();
					// One or zero entries are treated as no loop, so the fallback page is shown.
					if (size > 1) {
						runOnUiThread(() -> {
							imageListLoaded = true;
							if (htmlLoaded)
								webView.evaluateJavascript("loadImages(" + imageArray + ");", null);
						});
					} else
						runOnUiThread(() -> {
							if (progress != null && progress.isShowing())
								progress.dismiss();
							webView.loadDataWithBaseURL(null, NO_IMAGE, "text/html", "UTF-8", null);
						});
				} catch (Exception e) {
					if (activity != null) {
						runOnUiThread(() -> {
							if (progress != null && progress.isShowing())
								progress.dismiss();
							webView.loadDataWithBaseURL(null, NO_IMAGE, "text/html", "UTF-8", null);
						});
					}
				}
			}
		});
	}

	/**
	 * Fetches the 3-day text forecast and shows it in a preformatted block under the image at
	 * theURL, in a page built here and loaded with the service host as base URL.
	 */
	private void loadOverview() {
		NASANowtApp myApp = NASANowtApp.getInstance();
		if (myApp == null) return;
		OkHttpClient okhttpClient = myApp.getOkhttpClient();
		final WeakReference<SpaceView> activityRef = new WeakReference<>(this);
		final Request request = new Request.Builder()
				.url("https://services.swpc.noaa.gov/text/3-day-forecast.txt")
				.build();

		okhttpClient.newCall(request).enqueue(new Callback() {
			final SpaceView activity = activityRef.get();
			@Override
			public void onFailure(Call call, IOException e) {
				if (activity != null) {
					runOnUiThread(() -> {
						if (progress != null && progress.isShowing())
							progress.dismiss();
						webView.loadDataWithBaseURL(null, NO_IMAGE, "text/html", "UTF-8", null);
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					String remoteText = response.body().string();
					StringBuilder sb = new StringBuilder();
					sb.append("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no\">");
					// Use the bundled monospace font
					sb.append("<style type=\"text/css\">");
					// The font is read from the app's bundled assets via a file URL.
					sb.append("@font-face{font-family:veramono;src:url(\"file:///android_asset/VeraMono-Bold.ttf\");font-weight:bold;}");
					sb.append("body{font-family:veramono;font-size:100%;line-height:1.25em;background-color:#F9F9F9;}");
					sb.append("img{display:block;max-width:100%;height:auto;margin:0 auto;}");
					sb.append("pre{white-space:pre-wrap;overflow:hidden;font-family:veramono;font-size:1em;color:#4A4A4A;}");
					sb.append("a{max-width:95%;word-wrap:break-word;text-decoration:none;color:#4A4A4A;-webkit-tap-highlight-color:#4A4A4A;}");
					sb.append("</style></head><body><img src=\"");
					sb.append(theURL);
					sb.append("\" alt=\"Image is not available\"></ br><pre>");
					// The forecast text is inserted as-is inside pre.
					sb.append(remoteText);
					sb.append("</pre></bode></html>");
					// The spinner is not dismissed here; onPageFinished's text-mode branch closes
					// it after this page renders.
					runOnUiThread(() -> webView.loadDataWithBaseURL("https://services.swpc.noaa.gov/", sb.toString(), "text/html", "UTF-8", null));
				} catch (Exception e) {
					if (activity != null) {
						runOnUiThread(() -> {
							if (progress != null && progress.isShowing())
								progress.dismiss();
							webView.loadDataWithBaseURL(null, NO_IMAGE, "text/html", "UTF-8", null);
						});
					}
				}
			}
		});
	}
}
