/*
 * Robolectric tests of the news feeds. The title screen and the topic list open FeedView with a
 * URL and a title resource; FeedView downloads and lists an RSS feed served by MockWebServer;
 * FeedDetailView cleans an article for reading and shares it. Each test queues server responses in
 * the order the views will request them and starts the activity. It then waits for background work
 * through TitleViewTest.waitFor before it checks views, intents and the WebView shadow's last
 * load.
 */
package com.tordetor.NASANowt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * The rule starts a fresh server for each test and shuts it down afterwards; each request is
     * answered by the next queued response, whatever its path.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * Each null part is left out of the item, so a feed can hold items without a title, link,
     * description or date; text goes in unescaped, so CDATA and entities reach the parser as
     * written.
     */
    private static String item(String title, String link, String description, String pubDate) {
        return "<item>" + (title == null ? "" : "<title>" + title + "</title>")
                + (link == null ? "" : "<link>" + link + "</link>")
                + (description == null ? "" : "<description>" + description + "</description>")
                + (pubDate == null ? "" : "<pubDate>" + pubDate + "</pubDate>") + "</item>\n";
    }

    /**
     * Wraps the items in a minimal RSS 2.0 channel; with an empty string the channel has a title
     * and no items.
     */
    private static String rss(String items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed title</title>\n" + items
                + "</channel></rss>\n";
    }

    /** Starts FeedView as the title screen does and waits until its download is handled. */
    private Activity feedView(Intent intent) throws Exception {
        Activity feedView = Robolectric.buildActivity(FeedView.class, intent).setup().get();
        // The progress dialog is the latest one shown during setup; once it closes, the download
        // has been handled, whether it succeeded or failed.
        Dialog progress = ShadowDialog.getLatestDialog();
        TitleViewTest.waitFor(() -> !progress.isShowing());
        // The activity is laid out so that the RecyclerView has child rows to read.
        return TitleViewTest.layOut(feedView);
    }

    private static List<String> shownRows(Activity feedView) {
        RecyclerView list = feedView.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            TextView subtitle = list.getChildAt(i).findViewById(R.id.subtitle);
            // Each row becomes "title | subtitle", trimmed, with runs of whitespace in the
            // subtitle collapsed to one space, so the comparison ignores layout whitespace.
            rows.add(title.getText().toString().trim() + " | "
                    + subtitle.getText().toString().trim().replaceAll("\\s+", " "));
        }
        return rows;
    }

    @Test
    public void titleScreenFeedOpensFeedView() throws Exception {
        Activity titleView = TitleViewTest.launch();
        // Row 1 of the title screen is the NASA breaking-news feed; its intent carries the feed
        // URL and the title as a string resource id, not as text.
        Intent intent = TitleViewTest.tapAfterConsent(titleView, 1);
        assertEquals(FeedView.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.nasa.gov/rss/dyn/breaking_news.rss", intent.getStringExtra("URL"));
        assertEquals(R.string.breaking_news, intent.getIntExtra("TITLE", 0));
    }

    @Test
    public void nistTopicOpensItsFeed() throws Exception {
        Activity titleView = TitleViewTest.launch();
        Intent topics = TitleViewTest.tapAfterConsent(titleView, 11);
        assertEquals(NISTListView.class.getName(), topics.getComponent().getClassName());

        Activity nist = TitleViewTest.layOut(Robolectric.buildActivity(NISTListView.class, topics).setup().get());
        assertEquals(titleView.getString(R.string.topics), nist.getTitle().toString());
        // Row 8 is the forensic topic; substring(2) drops the two-character prefix that the row
        // text starts with.
        assertEquals(titleView.getString(R.string.forensic), TitleViewTest.rows(nist).get(8).substring(2));
        TitleViewTest.tap(nist, 8);
        Intent feed = shadowOf(nist).getNextStartedActivity();
        assertEquals(FeedView.class.getName(), feed.getComponent().getClassName());
        assertEquals("https://www.nist.gov/news-events/forensics/rss.xml", feed.getStringExtra("URL"));
        assertEquals(R.string.forensic, feed.getIntExtra("TITLE", 0));
    }

    @Test
    public void feedShowsItemsNewestFirstAndRowOpensArticle() throws Exception {
        String link = server.url("/news/").toString();
        // The five items trace the feed's rules. The item with no pubDate is listed first, then
        // the dated items newest first. The untitled item and the item without a link are left
        // out, although the untitled item is the newest. A date without a time is accepted.
        server.enqueue(new MockResponse().setBody(rss(
                item("<![CDATA[Mars &amp; Moon]]>", link + "mars",
                        "<![CDATA[<p>Rover <b>finds</b> water &quot;ice&quot;</p>]]>", "Tue, 01 Dec 2026 10:00:00 GMT")
                + item("Undated item", link + "undated", "A plain summary of the news", null)
                + item(null, link + "untitled", "An item without a title", "Wed, 02 Dec 2026")
                + item("Older news", link + "older", null, "Mon, 30 Nov 2026")
                + item("No link", null, "An item without a link", "Mon, 30 Nov 2026"))));
        Intent intent = new Intent().putExtra("URL", server.url("/feed.rss").toString())
                .putExtra("TITLE", R.string.breaking_news);
        Activity feedView = feedView(intent);

        assertEquals("Breaking News", feedView.getTitle().toString());
        // An item with no description shows its date as the subtitle, formatted with the default
        // locale's medium date and short time; "Mon, 30 Nov 2026" parses in US English to midnight
        // of that day.
        String olderDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse("Mon, 30 Nov 2026"));
        // In the rows, CDATA is unwrapped and entities are decoded, so "Mars &amp; Moon" shows as
        // "Mars & Moon"; the description's tags are stripped, so "<b>finds</b>" reads "finds".
        assertEquals(List.of("Undated item | A plain summary of the news",
                "Mars & Moon | Rover finds water \"ice\"",
                "Older news | " + olderDate), shownRows(feedView));

        // Row 1 is the Mars item; the article intent gets its title still encoded, as "Mars &amp;
        // Moon", together with its link.
        TitleViewTest.tap(feedView, 1);
        Intent article = shadowOf(feedView).getNextStartedActivity();
        assertEquals(FeedDetailView.class.getName(), article.getComponent().getClassName());
        assertEquals("Mars &amp; Moon", article.getStringExtra("TITLE"));
        assertEquals(link + "mars", article.getStringExtra("LINK"));
    }

    @Test
    public void emptyFeedAndServerErrorShowTheEmptyView() throws Exception {
        // There is one response for each pass: an empty channel for the first pass, and
        // connections dropped before any reply for the second.
        server.enqueue(new MockResponse().setBody(rss("")));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        for (int i = 0; i < 2; i++) {
            Intent intent = new Intent().putExtra("URL", server.url("/feed.rss").toString())
                    .putExtra("TITLE", R.string.ames);
            Activity feedView = feedView(intent);
            // Both cases end the same way, with the empty view shown and the list gone.
            assertEquals(View.VISIBLE, feedView.findViewById(R.id.empty_view).getVisibility());
            assertEquals(View.GONE, feedView.findViewById(R.id.list).getVisibility());
        }
    }

    @Test
    public void articleIsCleanedForReadingAndShared() throws Exception {
        String paragraph = "The rover drove four hundred metres across the crater floor today, "
                + "sending back pictures of layered rock that tell of water, long ago, in this place. ";
        String first = "The rover reached the rim of the crater this morning, after a climb of three weeks. ";
        // The article body sits in main/article between a nav and a footer, so the cleaned page
        // must keep the heading and the paragraphs and drop "Menu" and "Footer links".
        String page = "<html><head><title>Rover</title><meta name=\"viewport\" content=\"width=device-width\">"
                + "</head><body><nav>Menu</nav><main><article><h1>Rover news</h1><p>" + first.repeat(2)
                + "</p><p>" + paragraph + "</p><p>" + paragraph + "</p></article></main>\n"
                + "<footer>Footer links</footer></body></html>";
        server.enqueue(new MockResponse().setBody(page));
        String link = server.url("/news/rover").toString();
        Activity detail = Robolectric.buildActivity(FeedDetailView.class,
                new Intent().putExtra("TITLE", "Rover news").putExtra("LINK", link)).setup().get();
        WebView webView = detail.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        TitleViewTest.waitFor(() -> shadowWebView.getLastLoadDataWithBaseURL() != null);

        // The base URL is only the link's scheme and host, with neither port nor path.
        String base = "http://" + server.getHostName();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowWebView.getLastLoadDataWithBaseURL();
        assertEquals(base, loaded.baseUrl);
        // The first load is the raw page. A charset meta is added, the head is kept from the
        // viewport meta on without the title element, and the body is cut before the footer. A
        // script is appended whose readBody() passes the body's HTML to the NASANOW bridge.
        assertEquals("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + page.substring(page.indexOf("<meta name=\"viewport"), page.indexOf("<footer"))
                + "<script>function readBody(){window.NASANOW.readBody(document.body.innerHTML);}</script>"
                + "</body></html>", loaded.data);

        // the page has loaded: a second later its readBody() hands the body to Java, as the script would
        shadowWebView.getWebViewClient().onPageFinished(webView, base);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after onPageFinished, the view calls readBody() by loading a javascript: URL.
        assertEquals("javascript:readBody();", shadowWebView.getLastLoadedUrl());
        Object bridge = shadowWebView.getJavascriptInterface("NASANOW");
        Method readBody = bridge.getClass().getMethod("readBody", String.class);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        readBody.setAccessible(true);
        // 6 is the length of "<body>", so this takes the body's inner HTML, much as
        // document.body.innerHTML gives it.
        String body = page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>"));
        readBody.invoke(bridge, body);
        // Idling runs the main-thread work that follows readBody, where the cleaned page is
        // loaded.
        shadowOf(Looper.getMainLooper()).idle();

        loaded = shadowWebView.getLastLoadDataWithBaseURL();
        assertEquals(base, loaded.baseUrl);
        // The second load is the cleaned article with a style block, still on the same base URL.
        assertTrue(loaded.data.startsWith("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style type=\"text/css\">body{"));
        assertTrue(loaded.data.contains("Rover news"));
        assertTrue(loaded.data.contains(first.trim()));
        assertTrue(loaded.data.contains(paragraph.trim()));
        assertFalse(loaded.data.contains("Menu"));
        assertFalse(loaded.data.contains("Footer links"));
        assertTrue(loaded.data.endsWith("</body></html>"));

        assertTrue(shadowOf(detail).clickMenuItem(R.id.share_news));
        // Sharing wraps a plain ACTION_SEND in a chooser; the text is a fixed prefix plus the
        // article link.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Posted from #NASANow. " + link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedArticleShowsNoContentAndEarlyRotationDownloadsAgain() throws Exception {
        Intent intent = new Intent().putExtra("TITLE", "Rover news")
                .putExtra("LINK", server.url("/news/rover").toString());
        // Both queued responses drop the connection, so the download fails however many of them it
        // reaches.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        Activity failed = Robolectric.buildActivity(FeedDetailView.class, intent).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        WebView webView = failed.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        TitleViewTest.waitFor(() -> shadowWebView.getLastLoadDataWithBaseURL() != null);
        // A failed download loads a fixed unavailable message instead of an article.
        assertTrue(shadowWebView.getLastLoadDataWithBaseURL().data.contains("Content is currently unavailable."));
        // Once that page finishes loading, the progress dialog is closed.
        shadowWebView.getWebViewClient().onPageFinished(webView, "about:blank");
        assertFalse(progress.isShowing());

        // turned before the article was cleaned: the new screen downloads it again
        String page = "<html><body><p>Rover</p></body></html>";
        // There is one response for the first screen and one for the screen that recreate()
        // builds; the test checks that the recreated screen downloads again.
        server.enqueue(new MockResponse().setBody(page));
        server.enqueue(new MockResponse().setBody(page));
        ActivityController<FeedDetailView> controller = Robolectric.buildActivity(FeedDetailView.class, intent).setup();
        controller.recreate();
        ShadowWebView turned = shadowOf((WebView) controller.get().findViewById(R.id.webview));
        TitleViewTest.waitFor(() -> turned.getLastLoadDataWithBaseURL() != null);
        // The recreated screen shows the page it downloaded itself.
        assertTrue(turned.getLastLoadDataWithBaseURL().data.contains("<p>Rover</p>"));
    }
}
