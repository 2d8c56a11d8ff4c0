/*
 * Robolectric tests of the space weather views. SpaceListView opens SpaceView with a product URL
 * and the ANIMATED and TEXT extras. SpaceView then shows an animation, a still image, or the
 * outlook with its text forecast. For an animation it downloads a JSON frame list from
 * MockWebServer, thins long lists, and hands full frame URLs to the loop page's loadImages() after
 * that page finishes loading. The outlook test reaches the server over HTTPS as the NOAA host,
 * through JVM proxy and trust-store settings that are cleared after each test.
 */
package com.tordetor.NASANowt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class SpaceWeatherTest {
    /**
     * The text of the page shown when no product can be shown.
     */
    private static final String NO_IMAGE = "The image is currently unavailable.";
    @Rule
    public final MockWebServer server = new MockWebServer();

    @After
    public void clearProxyAndTrust() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    private static ShadowWebView webOf(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Starts SpaceView and lets the page it loads report that it has finished loading. */
    private static Activity spaceView(Intent intent, String page) {
        Activity spaceView = Robolectric.buildActivity(SpaceView.class, intent).setup().get();
        WebView webView = spaceView.findViewById(R.id.webview);
        // The view must first load the expected asset page; the product is handed over after
        // onPageFinished, which is fired here as the WebView would fire it.
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        return spaceView;
    }

    private Activity animation(int frames) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < frames; i++) {
            list.put(new JSONObject().put("url", "/images/animations/lasco-c3/frame" + i + ".jpg"));
        }
        server.enqueue(new MockResponse().setBody(list.toString()));
        Intent intent = new Intent().putExtra("TITLE", R.string.lasco)
                .putExtra("URL", server.url("/products/animations/lasco-c3.json").toString())
                .putExtra("ANIMATED", true);
        return spaceView(intent, "file:///android_asset/spaceloop.html");
    }

    /** The frame urls that SpaceView handed to the loop page's loadImages(). */
    private static JSONArray loadedFrames(Activity spaceView) throws Exception {
        // The frame list is downloaded in the background, so the call has to be awaited.
        TitleViewTest.waitFor(() -> webOf(spaceView).getLastEvaluatedJavascript() != null);
        String call = webOf(spaceView).getLastEvaluatedJavascript();
        assertTrue(call.startsWith("loadImages(") && call.endsWith(");"));
        // 11 is the length of "loadImages(" and the last 2 characters are ");", which leaves the
        // JSON array argument.
        return new JSONArray(call.substring(11, call.length() - 2));
    }

    @Test
    public void spaceWeatherListOpensProducts() throws Exception {
        Activity titleView = TitleViewTest.launch();
        Intent listIntent = TitleViewTest.tapAfterConsent(titleView, 9);
        assertEquals(SpaceListView.class.getName(), listIntent.getComponent().getClassName());

        Activity list = TitleViewTest.layOut(Robolectric.buildActivity(SpaceListView.class, listIntent).setup().get());
        assertEquals(titleView.getString(R.string.space_weather), list.getTitle().toString());
        List<String> rows = TitleViewTest.rows(list);
        // Row 0 is a product and carries a "- " prefix; row 1, like rows 5, 8 and 10, shows a
        // heading string without one.
        assertEquals(List.of("- " + titleView.getString(R.string.outlook), titleView.getString(R.string.solar)),
                rows.subList(0, 2));
        assertEquals(titleView.getString(R.string.solar_wind), rows.get(5));
        assertEquals(titleView.getString(R.string.geospace), rows.get(8));
        assertEquals(titleView.getString(R.string.ionosphere), rows.get(10));

        // Row 4 is the LASCO coronagraph animation, whose JSON frame list is on the NOAA services
        // host.
        TitleViewTest.tap(list, 4);
        Intent lasco = shadowOf(list).getNextStartedActivity();
        assertEquals(SpaceView.class.getName(), lasco.getComponent().getClassName());
        assertEquals(R.string.lasco, lasco.getIntExtra("TITLE", 0));
        assertEquals("https://services.swpc.noaa.gov/products/animations/lasco-c3.json", lasco.getStringExtra("URL"));
        assertTrue(lasco.getBooleanExtra("ANIMATED", false));

        // The outlook sets TEXT and no ANIMATED extra; the 24-hour solar wind plot at row 6 sets
        // neither.
        TitleViewTest.tap(list, 0);
        Intent outlook = shadowOf(list).getNextStartedActivity();
        assertEquals("https://services.swpc.noaa.gov/images/swx-overview-large.gif", outlook.getStringExtra("URL"));
        assertTrue(outlook.getBooleanExtra("TEXT", false));
        assertFalse(outlook.hasExtra("ANIMATED"));

        TitleViewTest.tap(list, 6);
        Intent swepam = shadowOf(list).getNextStartedActivity();
        assertEquals("https://services.swpc.noaa.gov/images/ace-mag-swepam-24-hour.gif", swepam.getStringExtra("URL"));
        assertFalse(swepam.hasExtra("ANIMATED") || swepam.hasExtra("TEXT"));
    }

    @Test
    public void animationLoopsItsFramesAndPauses() throws Exception {
        Activity spaceView = animation(3);
        JSONArray frames = loadedFrames(spaceView);
        assertEquals(3, frames.length());
        assertEquals("https://services.swpc.noaa.gov/images/animations/lasco-c3/frame2.jpg", frames.getString(2));
        // The title comes from the string resource R.string.lasco.
        assertEquals("LASCO Coronagraph", spaceView.getTitle().toString());

        Menu menu = new RoboMenu(spaceView);
        spaceView.onCreateOptionsMenu(menu);
        spaceView.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.pause).isVisible());
        assertFalse(menu.findItem(R.id.play).isVisible());
        // Pausing calls the page's toggleLoop() and switches the menu to show play.
        spaceView.onOptionsItemSelected(menu.findItem(R.id.pause));
        assertEquals("javascript:toggleLoop();", webOf(spaceView).getLastLoadedUrl());
        spaceView.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.pause).isVisible());
        assertTrue(menu.findItem(R.id.play).isVisible());
    }

    @Test
    public void longFrameListsAreThinnedByBand() throws Exception {
        // Each pair is a frame count and its expected step: up to 50 frames every frame is kept,
        // from 51 to 100 every second, and so on up to every fifth frame at 201.
        int[][] sizeAndStep = {{50, 1}, {51, 2}, {100, 2}, {101, 3}, {150, 3}, {151, 4}, {200, 4}, {201, 5}};
        for (int[] band : sizeAndStep) {
            JSONArray frames = loadedFrames(animation(band[0]));
            // The kept frames are 0, step, 2×step and so on, so their count is n divided by step,
            // rounded up; 101 frames with step 3 keep 34, from frame0 to frame99.
            assertEquals("frames of " + band[0], (band[0] + band[1] - 1) / band[1], frames.length());
            // The second kept frame is frame number step, which shows that thinning starts from
            // frame 0.
            assertTrue(frames.getString(1).endsWith("/frame" + band[1] + ".jpg"));
        }
    }

    @Test
    public void oneFrameOrAServerErrorShowsTheUnavailablePage() throws Exception {
        Activity oneFrame = animation(1);
        // A single frame is not animated: the unavailable page loads and loadImages() is never
        // called.
        TitleViewTest.waitFor(() -> webOf(oneFrame).getLastLoadDataWithBaseURL() != null);
        assertTrue(webOf(oneFrame).getLastLoadDataWithBaseURL().data.contains(NO_IMAGE));
        assertNull(webOf(oneFrame).getLastEvaluatedJavascript());

        // A 500 answer whose body is HTML rather than JSON ends at the same unavailable page.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("<html>Server error</html>"));
        Intent intent = new Intent().putExtra("URL", server.url("/products/animations/enlil.json").toString())
                .putExtra("ANIMATED", true);
        Activity failed = spaceView(intent, "file:///android_asset/spaceloop.html");
        TitleViewTest.waitFor(() -> webOf(failed).getLastLoadDataWithBaseURL() != null);
        assertTrue(webOf(failed).getLastLoadDataWithBaseURL().data.contains(NO_IMAGE));
    }

    @Test
    public void stillImageIsShownByTheStaticPage() throws Exception {
        String url = "https://services.swpc.noaa.gov/images/animations/ovation/north/latest.jpg";
        Activity spaceView = spaceView(new Intent().putExtra("URL", url).putExtra("ANIMATED", false),
                "file:///android_asset/radarstatic.html");
        // The URL is passed as a quoted JavaScript string; wrapping the arguments in brackets lets
        // JSONArray parse it, and 17 is the length of "loadspaceweather(".
        String call = webOf(spaceView).getLastEvaluatedJavascript();
        assertTrue(call.startsWith("loadspaceweather(") && call.endsWith(");"));
        assertEquals(url, new JSONArray("[" + call.substring(17, call.length() - 2) + "]").getString(0));

        Menu menu = new RoboMenu(spaceView);
        spaceView.onCreateOptionsMenu(menu);
        // Without ANIMATED, the menu has neither pause nor play.
        assertNull(menu.findItem(R.id.pause));
        assertNull(menu.findItem(R.id.play));
    }

    @Test
    public void outlookShowsTheForecastBelowTheOverview() throws Exception {
        // This machine stands in for the NOAA host: HTTPS reaches it through a proxy setting of the
        // test's JVM, with a certificate for that host that the JVM is told to trust.
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("services.swpc.noaa.gov").build();
        // The server speaks TLS with a certificate naming services.swpc.noaa.gov, so a client that
        // trusts this certificate accepts the server as that host.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty PKCS12 store, which then holds only this certificate
        // and is saved under the password that the JVM property gives.
        trusted.load(null, null);
        trusted.setCertificateEntry("noaa", certificate.certificate());
        File trustStore = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // The first response answers the proxy's CONNECT and turns the connection into TLS; the
        // forecast request then arrives inside that tunnel.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        String forecast = ":Product: 3-Day Forecast\nNOAA Kp index breakdown Dec 18-Dec 20 2026\n";
        server.enqueue(new MockResponse().setBody(forecast));

        String overview = "https://services.swpc.noaa.gov/images/swx-overview-large.gif";
        Activity spaceView = Robolectric.buildActivity(SpaceView.class,
                new Intent().putExtra("URL", overview).putExtra("TEXT", true)).setup().get();
        TitleViewTest.waitFor(() -> webOf(spaceView).getLastLoadDataWithBaseURL() != null);

        // The first recorded request is the tunnel's CONNECT, and the second is the forecast text
        // that the outlook fetches.
        server.takeRequest();
        assertEquals("/text/3-day-forecast.txt", server.takeRequest().getPath());
        ShadowWebView.LoadDataWithBaseURL page = webOf(spaceView).getLastLoadDataWithBaseURL();
        // The page is loaded from HTML with the NOAA host as base: the overview image comes first,
        // then the forecast in a pre block, set in the VeraMono-Bold font from the app's assets.
        assertEquals("https://services.swpc.noaa.gov/", page.baseUrl);
        int image = page.data.indexOf("<img src=\"" + overview + "\"");
        assertTrue(image > 0);
        assertTrue(page.data.indexOf("<pre>" + forecast + "</pre>") > image);
        assertTrue(page.data.contains("src:url(\"file:///android_asset/VeraMono-Bold.ttf\")"));
        // The font file that the page names must exist among the assets.
        assertTrue(spaceView.getAssets().open("VeraMono-Bold.ttf").available() > 0);
    }
}
