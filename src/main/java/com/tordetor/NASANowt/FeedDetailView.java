/*
 * Shows a linked article in a WebView in two passes. downloadContent fetches the page with OkHttp,
 * trims it, appends a readBody script and loads it. The first onPageFinished then calls that
 * script, which hands the rendered body back through the "NASANOW" JavaScript interface to
 * processDownload. processDownload runs Readability on that body and loads a styled, cleaned page.
 * The contentLoaded flag tells the two page finishes apart: the first starts extraction and the
 * second dismisses the progress dialog. The cleaned HTML is saved in instance state, so a
 * recreated activity reloads it without downloading again.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class FeedDetailView extends Activity {
    private final static String HEADER = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">";
    private final static String NO_CONTENT = "</head><body><h3>Content is currently unavailable.<br>Please try again later.</h3>";
    private static final String ENDING = "</body></html>";

    private String theUrl;
    private WebView webView;
    private ProgressDialog progress = null;
    private boolean contentLoaded;
    private String baseURL;
    private String cleanedWebContent = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.adaptive_webview);

        final Bundle bundle = getIntent().getExtras();
        // Without extras the activity keeps only the layout, and webView stays null, which
        // onDestroy checks for.
        if (bundle == null)
            return;

        // This URL is used for the download request, for Readability, for the share text, and for
        // the base URL on restore.
        theUrl = bundle.getString("LINK");

        setTitle("");

        webView = findViewById(R.id.webview);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        webSettings.setJavaScriptEnabled(true);

        // Methods marked @JavascriptInterface are called on a WebView background thread, not the
        // UI thread. For that reason processDownload posts its WebView work through runOnUiThread.
        class JsObject {
            @JavascriptInterface
            public void readBody(String html) {
                processDownload(html);
            }
        }

        // The name must match window.NASANOW in the script appended by downloadContent.
        webView.addJavascriptInterface(new JsObject(), "NASANOW");

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // On the first finish, which is the downloaded page, the body is read back after a 1
            // second delay. Any later finish means the cleaned page, the no-content page or a
            // restored page is showing, so the spinner is closed.
            public void onPageFinished(WebView view, String url) {
                if (!contentLoaded) {
                    contentLoaded = true;
                    Handler handler = new Handler();
                    handler.postDelayed(() -> webView.loadUrl("javascript:readBody();"), 1000L);
                } else if (null != progress) {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }
        });

        progress = new ProgressDialog(FeedDetailView.this);
        progress.setMessage("Loading...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        if (savedInstanceState != null && savedInstanceState.getString("cleanedwebdata") != null) {
            cleanedWebContent = savedInstanceState.getString("cleanedwebdata");
            contentLoaded = true;
            try {
                URI uri = new URI(theUrl);
                baseURL = uri.getScheme() + "://" + uri.getHost();
                webView.loadDataWithBaseURL(baseURL, cleanedWebContent, "text/html", "UTF-8", null);
            } catch (Exception ignored) {
            }
        } else {
            progress.show();
            contentLoaded = false;
            downloadContent();
        }
    }

    protected void onDestroy() {
        super.onDestroy();

        if (null != webView) {
            webView.loadData("", "text/html", "utf-8");
        }

        if ((null != progress) && progress.isShowing()) {
            progress.dismiss();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // This stays null until processDownload succeeds, so a recreation before then takes the
        // download path again.
        outState.putString("cleanedwebdata", cleanedWebContent);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.share, menu);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share_news) {
            final Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, "Posted from #NASANow. " + theUrl);
            startActivity(Intent.createChooser(share, "Share with..."));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a fixed stylesheet, then runs Readability on the body text received from JavaScript.
     * The result is kept and displayed only if it does not contain "Sorry". Otherwise nothing is
     * reloaded and cleanedWebContent keeps its previous value.
     */
    private void processDownload(String html) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style type=\"text/css\">");
        stringBuilder.append("body{");
        stringBuilder.append("left:0;");
        stringBuilder.append("top:0;");
        stringBuilder.append("width:99%;");
        stringBuilder.append("height:100%;");
        stringBuilder.append("padding:0;");
        stringBuilder.append("margin:0 0.5%;");
        stringBuilder.append("font-family:\"Droid Serif\",serif;");
        stringBuilder.append("font-size:100%;");
        stringBuilder.append("line-height:1.25em;");

        stringBuilder.append("}");
        stringBuilder.append("h1{");
        stringBuilder.append("margin:0.5em 0.3em 0.5em 0.3em;");
        stringBuilder.append("font-family:\"Droid Sans\",sans-serif;");
        stringBuilder.append("font-size:1.25em;");
        stringBuilder.append("font-weight:bold;");

        stringBuilder.append("}");
        stringBuilder.append("h2,h3{");
        stringBuilder.append("margin-left:2%;");
        stringBuilder.append("font-family:\"Droid Sans\",sans-serif;");
        stringBuilder.append("font-weight:bold;");
        stringBuilder.append("font-size:1.1em;");

        stringBuilder.append("}");
        stringBuilder.append("p{");
        stringBuilder.append("overflow:hidden;");
        stringBuilder.append("min-width:98%;");
        stringBuilder.append("margin:1%;");
        stringBuilder.append("font-family:\"Droid Serif\",serif;");
        stringBuilder.append("font-size:1em;");

        stringBuilder.append("}");
        stringBuilder.append("ol,ul,li{");
        stringBuilder.append("margin-right:5%;");
        stringBuilder.append("max-width:90%;");
        stringBuilder.append("font-family:\"Droid Serif\",serif;");
        stringBuilder.append("font-size:1em;");

        stringBuilder.append("}");
        stringBuilder.append("a{");
        stringBuilder.append("max-width:95%;");
        stringBuilder.append("word-wrap:break-word;");
        stringBuilder.append("text-decoration:none;");
        stringBuilder.append("color:black;");
        stringBuilder.append("-webkit-tap-highlight-color:rgba(0,0,0,0);");

        stringBuilder.append("}");
        stringBuilder.append("img,iframe,table{");
        stringBuilder.append("display:block;");
        stringBuilder.append("max-width:98%;");
        stringBuilder.append("height:auto;");
        stringBuilder.append("margin:0 1% 0 1%;");

        stringBuilder.append("}");
        stringBuilder.append(".text{");
        stringBuilder.append("overflow:hidden;");
        stringBuilder.append("min-width:98%;");
        stringBuilder.append("margin:1%;");
        stringBuilder.append("font-family:\"Droid Serif\",serif;");
        stringBuilder.append("font-size:1em;");

        stringBuilder.append("}");
        stringBuilder.append(".caption,.credits{");
        stringBuilder.append("margin-left:1em;");
        stringBuilder.append("font-family:\"Droid Serif\",serif;");
        stringBuilder.append("font-style:italic;");
        stringBuilder.append("font-size:0.75em;");

        stringBuilder.append("}");
        stringBuilder.append("</style></head><body>");

        // The raw body is wrapped in a complete HTML document before parsing, and init must run
        // before outerHtml is read.
        final Readability readability = new Readability(HEADER + "</head><body>" + html + "</body></html>", theUrl);
        final String readableDoc;
        readability.init();

        readableDoc = readability.outerHtml();

        if (!readableDoc.contains("Sorry")) {
            cleanedWebContent = stringBuilder.append(readableDoc).append(ENDING).toString();
            // Runs on the JavaScript bridge thread, so the WebView load has to be posted to the UI
            // thread.
            runOnUiThread(() -> {
                webView.loadDataWithBaseURL(baseURL, cleanedWebContent, "text/html", "UTF-8", null);
            });
        }
    }

    private void downloadContent() {
        final NASANowtApp theApplication = NASANowtApp.getInstance();
        if (null != theApplication) {
            // The weak reference is resolved once, when the callback object is built. activity is
            // therefore null only if the instance was already collected at enqueue time.
            final WeakReference<FeedDetailView> weakActivity = new WeakReference<>(this);
            final OkHttpClient client = theApplication.getOkhttpClient();

            final Request request = new Request.Builder().url(theUrl).build();
            client.newCall(request).enqueue(new Callback() {
                private final FeedDetailView activity = weakActivity.get();

                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != activity) {
                        activity.showNoContent();
                    }
                }

                @Override
                public void onResponse(Call okcall, Response response) throws IOException {
                    if (null != activity) {
                        final StringBuilder stringBuilder = new StringBuilder(HEADER);
                        try {
                            final HttpUrl httpUrl = response.request().url();
                            // The base URL comes from the response's final request URL and keeps
                            // only the scheme and host. It is reused when the cleaned page loads.
                            activity.baseURL = httpUrl.scheme() + "://" + httpUrl.host();

                            final String html = IOUtils.toString(response.body().byteStream(), "UTF-8");

                            // The kept slice runs from the viewport meta tag up to the first
                            // "<footer". A marker that is missing or at index 0 falls back to the
                            // start or the end of the text. For example, with 5000 characters, the
                            // meta tag at 200 and the footer at 4000, characters 200 to 3999 are
                            // kept. If the footer comes before the meta tag, the whole page is
                            // appended.
                            int start = html.indexOf("<meta name=\"viewport");
                            if (start <= 0) {
                                start = 0;
                            }
                            int end = html.indexOf("<footer");
                            if (end <= 0) {
                                end = html.length();
                            }

                            if (end > start) {
                                stringBuilder.append(html, start, end);
                            } else {
                                stringBuilder.append(html);
                            }

                            // Defines the readBody function that onPageFinished calls. It passes
                            // document.body.innerHTML to the Java readBody method.
                            stringBuilder.append("<script>function readBody(){window.NASANOW.readBody(document.body.innerHTML);}</script>");

                            final String finalDoc = stringBuilder.append(ENDING).toString();
                            runOnUiThread(() -> {
                                webView.loadDataWithBaseURL(activity.baseURL, finalDoc, "text/html", "UTF-8", null);
                            });
                        } catch (Exception e) {
                            activity.showNoContent();
                        }
                    }
                    // Reached whether or not an activity was present, so the response is closed on
                    // both paths.
                    response.close();
                }
            });
        }
    }

    private void showNoContent() {
        runOnUiThread(() -> {
            // Setting contentLoaded makes the next page finish close the spinner instead of
            // starting extraction on the error page.
            contentLoaded = true;
            webView.loadDataWithBaseURL(null, HEADER + NO_CONTENT + ENDING, "text/html", "UTF-8", null);
        });
    }
}
