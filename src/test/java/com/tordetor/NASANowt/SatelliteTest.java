/*
 * Robolectric tests of the satellite views. GibsSelectView shows the world map page and keeps the
 * point tapped on it. GIBSView turns a point and a zoom level into a 2×2 block of GIBS true-colour
 * tiles for yesterday and shares a screenshot through DataProvider. LegendView shows one image at
 * a set size. The pages are checked through the WebView shadow, using the last URL loaded, the
 * last HTML loaded with a base URL, and bridge calls made by reflection.
 */
package com.tordetor.NASANowt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {

    private static ShadowWebView webOf(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The map page has loaded: GibsSelectView marks the point it holds. */
    private static String markedPoint(Activity gibsSelect) {
        WebView webView = gibsSelect.findViewById(R.id.webview);
        // The map is the worldnow.html asset; after onPageFinished the view marks its point by
        // loading a javascript: URL, which the caller reads back.
        assertEquals("file:///android_asset/worldnow.html", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/worldnow.html");
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The tile matrix, rows and columns of the page that GIBSView loaded, and checks the date. */
    private static List<String> tiles(Activity gibsView) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime());
        // Group 1 is the date in the tile URL and group 2 is level/row/column; each tile must
        // carry yesterday's date in the default time zone.
        Matcher tile = Pattern.compile("<img src=\"https://gibs\\.earthdata\\.nasa\\.gov/wmts/epsg4326/best/"
                + "VIIRS_SNPP_CorrectedReflectance_TrueColor/default//([0-9-]+)/EPSG4326_250m/(\\d+/\\d+/\\d+)\\.jpg\"")
                .matcher(webOf(gibsView).getLastLoadDataWithBaseURL().data);
        List<String> tiles = new ArrayList<>();
        while (tile.find()) {
            assertEquals(date, tile.group(1));
            tiles.add(tile.group(2));
        }
        return tiles;
    }

    private static Activity gibsView(int x, int y) {
        Bundle point = new Bundle();
        point.putInt("X_POSITION", x);
        point.putInt("Y_POSITION", y);
        // The point travels as a bundle under com.tordetor.nasanowt.showImage, holding X_POSITION
        // and Y_POSITION.
        return Robolectric.buildActivity(GIBSView.class,
                new Intent().putExtra("com.tordetor.nasanowt.showImage", point)).setup().get();
    }

    @Test
    public void mapPointOpensTilesAndIsKept() throws Exception {
        Activity titleView = TitleViewTest.launch();
        Intent mapIntent = TitleViewTest.tapAfterConsent(titleView, 5);
        assertEquals(GibsSelectView.class.getName(), mapIntent.getComponent().getClassName());

        ActivityController<GibsSelectView> map = Robolectric.buildActivity(GibsSelectView.class, mapIntent).setup();
        // With no point kept yet, the map is marked at (500, 500).
        assertEquals("javascript:initialPosition(500, 500);", markedPoint(map.get()));
        // Both halves of the exchange live in the asset: the page defines initialPosition and
        // reports taps through WORLDNOW.getPos.
        String page = new String(map.get().getAssets().open("worldnow.html").readAllBytes());
        assertTrue(page.contains("function initialPosition(x, y)"));
        assertTrue(page.contains("WORLDNOW.getPos(x, y)"));

        // the page reports a tap at (602, 400)
        Object bridge = webOf(map.get()).getJavascriptInterface("WORLDNOW");
        Method getPos = bridge.getClass().getMethod("getPos", int.class, int.class);
        getPos.setAccessible(true);
        // The call is made as the page's script would make it; setAccessible lets it through if
        // the bridge class is not public.
        getPos.invoke(bridge, 602, 400);
        assertTrue(shadowOf(map.get()).clickMenuItem(R.id.show_image));
        Intent tilesIntent = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(GIBSView.class.getName(), tilesIntent.getComponent().getClassName());

        Activity gibsView = Robolectric.buildActivity(GIBSView.class, tilesIntent).setup().get();
        // The point (602, 400) gives a 2×2 block at level 8, with rows 52 and 53 and columns 160
        // and 161.
        assertEquals(Arrays.asList("8/52/160", "8/52/161", "8/53/160", "8/53/161"), tiles(gibsView));

        map.pause().stop().destroy();
        // The point outlives the screen: a new GibsSelectView marks (602, 400), the last point
        // tapped.
        Activity again = Robolectric.buildActivity(GibsSelectView.class, mapIntent).setup().get();
        assertEquals("javascript:initialPosition(602, 400);", markedPoint(again));
    }

    @Test
    public void tilesBelowTheMiddleOfATileTakeTheBlockBefore() {
        // Compared with (602, 400), the point (600, 508) yields rows 79–80 and columns 159–160.
        assertEquals(Arrays.asList("8/79/159", "8/79/160", "8/80/159", "8/80/160"), tiles(gibsView(600, 508)));
    }

    @Test
    public void zoomStaysBetweenLevelsZeroAndThree() {
        Activity gibsView = gibsView(600, 508);
        Menu menu = new RoboMenu(gibsView);
        gibsView.onCreateOptionsMenu(menu);
        gibsView.onPrepareOptionsMenu(menu);
        // The view starts at tile level 8 with zoom in disabled, so 8 is the deepest level.
        assertFalse(menu.findItem(R.id.zoom_in).isEnabled());
        assertTrue(menu.findItem(R.id.zoom_out).isEnabled());

        // Four zoom-outs end at level 5 with zoom out disabled, so the last press changes nothing;
        // 79 and 159 divided by 8 and rounded down give 9 and 19, the level-5 block's first row
        // and column.
        for (int step = 0; step < 4; step++) {
            shadowOf(gibsView).clickMenuItem(R.id.zoom_out);
        }
        gibsView.onPrepareOptionsMenu(menu);
        assertEquals(Arrays.asList("5/9/19", "5/9/20", "5/10/19", "5/10/20"), tiles(gibsView));
        assertTrue(menu.findItem(R.id.zoom_in).isEnabled());
        assertFalse(menu.findItem(R.id.zoom_out).isEnabled());

        shadowOf(gibsView).clickMenuItem(R.id.zoom_in);
        gibsView.onPrepareOptionsMenu(menu);
        assertEquals("6", tiles(gibsView).get(0).split("/")[0]);
        assertTrue(menu.findItem(R.id.zoom_in).isEnabled());
        assertTrue(menu.findItem(R.id.zoom_out).isEnabled());

        // From level 6, two zoom-ins reach 8 and the third is refused, so the block is the
        // starting one again.
        for (int step = 0; step < 3; step++) {
            shadowOf(gibsView).clickMenuItem(R.id.zoom_in);
        }
        gibsView.onPrepareOptionsMenu(menu);
        assertEquals(Arrays.asList("8/79/159", "8/79/160", "8/80/159", "8/80/160"), tiles(gibsView));
        assertFalse(menu.findItem(R.id.zoom_in).isEnabled());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareSendsTheScreenshotThroughDataProvider() throws Exception {
        // The share runs with external storage reported as mounted; native graphics mode lets the
        // screenshot be drawn and encoded as a real PNG.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity gibsView = gibsView(600, 508);
        // Robolectric's WebView measures to nothing: give it the size a device's layout would
        WebView webView = gibsView.findViewById(R.id.webview);
        webView.setRight(320);
        webView.setBottom(360);
        assertTrue(shadowOf(gibsView).clickMenuItem(R.id.share));

        Intent chooser = shadowOf(gibsView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is DataProvider.CONTENT_URI plus the file name, so DataProvider serves it
        // from the files directory.
        assertEquals(Uri.parse("content://com.tordetor.NASANowt.provider/NASANowt.png"), stream);

        File written = new File(gibsView.getFilesDir(), "NASANowt.png");
        // The file appears some time after the click; IEND names a PNG's last chunk, so its
        // presence means the whole image has been written.
        TitleViewTest.waitFor(() -> written.length() > 0 && new String(readAll(written)).contains("IEND"));
        try (InputStream shared = gibsView.getContentResolver().openInputStream(stream)) {
            byte[] bytes = shared.readAllBytes();
            assertArrayEquals(Files.readAllBytes(written.toPath()), bytes);
            // Bytes 1 to 3 of the PNG signature spell PNG.
            assertEquals("PNG", new String(bytes, 1, 3));
        }
        assertEquals("image/png", gibsView.getContentResolver().getType(stream));
    }

    /**
     * Any read failure counts as an empty file, so the wait above keeps polling instead of
     * throwing.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    @Test
    public void legendShowsOneImageAndResizesOnlyWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LegendView legend = new LegendView(activity);
        // A parent gives the legend layout params, which setFrameSize resizes.
        new FrameLayout(activity).addView(legend, new FrameLayout.LayoutParams(10, 10));
        legend.createLegendWithUrl("https://example.org/legend.png");
        assertTrue(shadowOf(legend).getLastLoadDataWithBaseURL().data
                .contains("<img src=\"https://example.org/legend.png\" />"));

        legend.setFrameSize(300, 120);
        ViewGroup.LayoutParams params = legend.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(120, params.height);
        // With shouldShow false, setFrameSize leaves the size it set earlier, 300 by 120.
        legend.shouldShow = false;
        legend.setFrameSize(50, 50);
        assertEquals(300, params.width);
        assertEquals(120, params.height);
    }
}
