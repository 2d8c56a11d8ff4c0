/*
 * Downloads an RSS feed with OkHttp inside a retained fragment that has no UI, and scans the raw
 * bytes by hand into FeedItem objects kept in feedList, so the list outlives activity recreation.
 * newInstance stores the URL in the arguments. onCreate starts the request only when the argument
 * bundle, an attached ParserCallback host and the app instance all exist, so onAttach must have
 * run first. The enqueued callback runs parseContent off the main thread, which fills and sorts
 * feedList and sets loadedData. If the network fails or reading or parsing throws, loadedData is
 * set instead, and both the success and failure paths notify the host if the fragment is still
 * added.
 */
package com.tordetor.NASANowt;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/*
 * This Fragment manages downloading and parsing the RSS feed
 * in a headless fragment.
 * It also holds the list of items found in the RSS feed so they can
 * survive configuration changes (like orientation)
 *
 */
public class FeedParserFragment extends Fragment {

    private Calendar rightNow;
    /**
     * Filled only by parseContent on the OkHttp callback thread and read directly by the host
     * activity after onTaskCompleted; because the fragment is retained, the same list instance
     * survives configuration changes.
     */
    public final ArrayList<FeedItem> feedList = new ArrayList<>();
    /**
     * Becomes true once a request has ended, whether with a parsed list, a network failure or an
     * exception while reading or parsing.
     */
    public boolean loadedData;
    /**
     * Host to notify; set in onAttach and cleared in onDetach, so completion is reported only
     * while a host is attached.
     */
    private ParserCallback mCallback;

    public static FeedParserFragment newInstance(String RSSurl) {

        FeedParserFragment parserFragment = new FeedParserFragment();

        Bundle args = new Bundle();
        // Key read back in onCreate; a missing or empty URL means no request is made.
        args.putString("URL", RSSurl);
        parserFragment.setArguments(args);

        return parserFragment;
    }

    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement ParserCallback leaves mCallback null, which makes
        // onCreate return without loading.
        mCallback = context instanceof ParserCallback ? (ParserCallback) context : null;
    }

    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // <23 call
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Older platforms deliver only this Activity overload, so the host is cast directly; a
            // host that does not implement ParserCallback throws ClassCastException here.
            mCallback = (ParserCallback) activity;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with feedList and loadedData, across activity recreation, so
        // onCreate and the download run once per fragment rather than once per rotation.
        setRetainInstance(true);

        // today at 4:00
        rightNow = Calendar.getInstance();
        rightNow.set(Calendar.HOUR_OF_DAY, 4);
        rightNow.set(Calendar.MINUTE, 0);

        Bundle args = getArguments();
        NASANowtApp myApp = NASANowtApp.getInstance();

        // Without the URL arguments, a host to report to, or the app singleton that supplies the
        // shared OkHttp client, nothing is loaded and loadedData keeps its default of false.
        if(args == null || mCallback == null || myApp == null) {
            return;
        }

        loadedData = false;
        final String inputURL = args.getString("URL", "");
        final WeakReference<FeedParserFragment> weakFragment = new WeakReference<>(this);

        if (!(inputURL.equals(""))) {

            OkHttpClient client = myApp.getOkhttpClient();

            Request request = new Request.Builder()
                    .url(inputURL)
                    .build();

            Call call = client.newCall(request);

            call.enqueue(new Callback() {
                 // Resolved once, while the callback object is built on the calling thread; the
                 // null checks below cover a reference that was already cleared.
                 final FeedParserFragment fragment = weakFragment.get();

                 public void onFailure(@NonNull Call call, @NonNull IOException e) {
                     // Sets the flag directly, then reports completion only if the fragment is
                     // still attached to a host.
                     loadedData = true;
                     if (fragment != null && fragment.isAdded() && fragment.mCallback != null) {
                          // report that the parser fragment has finished parsing the RSS feed
                         fragment.mCallback.onTaskCompleted();
                     }

                 }

                 public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                     if(fragment != null) {
                         try {
                             // Reads the whole body into memory; a null body, a read error or any
                             // exception thrown inside parseContent lands in the catch, which
                             // still marks the load finished and notifies the host.
                             byte[] data = response.body().bytes();
                             fragment.parseContent(data);
                         } catch (Exception e) {
                             loadedData = true;
                             if ((fragment.mCallback != null) && fragment.isAdded()) {
                                 // report that the parser fragment has finished parsing the RSS feed
                                 fragment.mCallback.onTaskCompleted();
                             }
                         }
                     }
                 }
             });
        }
    }

    public void onDetach() {
        mCallback = null;
        super.onDetach();
    }

    // Simple parser for RSS/2.0 and CDATA
    private void parseContent(byte[] data) {

        // The scan stops one byte before the end, yet the tag comparisons read up to five bytes
        // ahead of i; a read past the array throws into the catch in onResponse.
        int dataSize = data.length - 1;

        // some possible date formats from the NASA feed
        SimpleDateFormat dateFormatA = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
        SimpleDateFormat dateFormatB = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
        SimpleDateFormat dateFormatC = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

        // itemFound stays set between <item and </item, each xxxFound is set while inside that
        // element's text, and CDATAfound is shared by the title and the description.
        boolean itemFound = false;
        boolean titleFound = false;
        boolean CDATAfound = false;

        boolean linkFound = false;
        boolean dateFound = false;
        boolean descFound = false;

        boolean linkOK = false;
        boolean descOK = false;

        // The End values are lengths, not end positions, as passed to new String(data, start,
        // length).
        int titleStart = 0, titleEnd = 0;
        int linkStart = 0, linkEnd = 0;
        int dateStart = 0, dateEnd = 0;
        int DESCstart = 0, DESCend = 0;

        // Counts only items actually added; the scan stops once it exceeds 15, so at most 16 items
        // are kept.
        int feedCount = 0;

        for (int i = 0; i < dataSize; i++) {
            if (!itemFound) {
                // Tags are matched byte by byte, so only the exact lowercase ASCII spelling is
                // recognised, and a prefix such as <item also matches any longer tag name that
                // begins with it.
                if (data[i] == '<' &&
                        data[i + 1] == 'i' &&
                        data[i + 2] == 't' &&
                        data[i + 3] == 'e' &&
                        data[i + 4] == 'm') {
                    itemFound = true;

                }
            }
            if (itemFound && !titleFound) {
                if (data[i] == '<' &&
                        data[i + 1] == 't' &&
                        data[i + 2] == 'i' &&
                        data[i + 3] == 't' &&
                        data[i + 4] == 'l' &&
                        data[i + 5] == 'e') {

                    // Advances to the closing '>' of the start tag so attributes are skipped; for
                    // <title>Moon</title> at i=0, i stops at 6 and titleStart becomes 7.
                    while (data[i] != '>' && i + 1 < dataSize) {
                        i++;
                    }
                    titleStart = ++i;
                    titleFound = true;
                }
            }
            if (titleFound) {
                // is there a CDATA wrapper?
                if (data[i] == '<' &&
                        data[i + 1] == '!' &&
                        data[i + 2] == '[' &&
                        data[i + 3] == 'C') {
                    CDATAfound = true;

                    // skip the CDATA stuff
                    // add 9 to account for '<![CDATA[' in the opening tag
                    titleStart = i + 9;
                    i = titleStart;
                }
                if (data[i] == '<') {
                    // is the text wrapped in CDATA?
                    if (CDATAfound) {
                        // With CDATA the '<' found is the one opening </title>, preceded by ']]>',
                        // so three bytes are dropped; in the example '<' is at 23, giving length
                        // 23 - 16 - 3 = 4.
                        titleEnd = i - titleStart - 3;
                        CDATAfound = false;
                    } else
                        titleEnd = i - titleStart;

                    titleFound = false;
                }
            }
            if (itemFound && !linkFound) {
                // Only the first <link tag in an item is used; its text runs up to the next '</'
                // of any tag, and linkEnd holds that length.
                if (data[i] == '<' &&
                        data[i + 1] == 'l' &&
                        data[i + 2] == 'i' &&
                        data[i + 3] == 'n' &&
                        data[i + 4] == 'k') {

                    while (data[i] != '>' && i + 1 < dataSize) {
                        i++;
                    }
                    linkStart = ++i;
                    linkFound = true;
                    linkOK = true;
                }
            }
            if (linkFound) {
                if (data[i] == '<' &&
                        data[i + 1] == '/') {

                    linkEnd = i - linkStart;
                    linkFound = false;
                }
                linkOK = true;
            }
            if (itemFound && !dateFound) {
                // Only four bytes are compared, so any tag starting with <pub, such as pubDate,
                // opens the date text, which ends at the next '</'.
                if (data[i] == '<' &&
                        data[i + 1] == 'p' &&
                        data[i + 2] == 'u' &&
                        data[i + 3] == 'b') {

                    while (data[i] != '>' && i + 1 < dataSize) {
                        i++;
                    }
                    dateStart = ++i;
                    dateFound = true;
                }
            }
            if (dateFound) {
                if (data[i] == '<' &&
                        data[i + 1] == '/') {

                    dateEnd = i - dateStart;
                    dateFound = false;
                }
            }
            // Unlike the title, the description ends only at a closing </desc tag, so markup
            // inside unwrapped description text does not cut it short.
            if (itemFound && !descFound) {
                if (data[i] == '<' &&
                        data[i + 1] == 'd' &&
                        data[i + 2] == 'e' &&
                        data[i + 3] == 's' &&
                        data[i + 4] == 'c') {

                    while (data[i] != '>' && i + 1 < dataSize) {
                        i++;
                    }
                    DESCstart = ++i;
                    descFound = true;
                    descOK = true;
                }
            }
            if (descFound) {
                // is there a CDATA wrapper?
                // '<![CDATA['
                if (data[i] == '<' &&
                        data[i + 1] == '!' &&
                        data[i + 2] == '[' &&
                        data[i + 3] == 'C') {
                    CDATAfound = true;

                    // add 9 to account for '<![CDATA['
                    DESCstart = i + 9;
                    i = DESCstart;
                }
                // </desc
                if (data[i] == '<' &&
                        data[i + 1] == '/' &&
                        data[i + 2] == 'd' &&
                        data[i + 3] == 'e' &&
                        data[i + 4] == 's' &&
                        data[i + 5] == 'c') {
                    // is the text wrapped in CDATA?
                    // ']]>' closes the wrapped text
                    if (CDATAfound) {
                        // Drops the ']]>' that precedes </description when the text was wrapped in
                        // CDATA.
                        DESCend = i - DESCstart - 3;
                        CDATAfound = false;
                    } else
                        DESCend = i - DESCstart;

                    descFound = false;
                }
            }
            // </item
            if (itemFound && data[i] == '<' &&
                    data[i + 1] == '/' &&
                    data[i + 2] == 'i' &&
                    data[i + 3] == 't' &&
                    data[i + 4] == 'e' &&
                    data[i + 5] == 'm') {

                // handle the feed item
                FeedItem item = new FeedItem();

                // set feed item title
                if (titleEnd > 3)
                    item.title = new String(data, titleStart, titleEnd);

                // set feed item link
                if (linkOK) {
                    // A title of 3 bytes or fewer or a link of 5 bytes or fewer leaves that field
                    // null, and the check below then drops the item.
                    if (linkEnd > 5) {
                        // replace occurrences of spaces
                        // with the ASCII code representation
                        item.link = new String(data, linkStart, linkEnd)
                                .replace(" ", "%20");
                    }
                }
                // set feed item description text
                if (descOK) {
                    // A description of 5 bytes or fewer leaves summary null, and the list adapter
                    // then shows the date instead.
                    if (DESCend > 5)
                        item.summary = new String(data, DESCstart, DESCend);
                }
                // If an item had no pubDate, dateStart and dateEnd are 0 and 0, which gives an
                // empty string.
                String NASAdate = new String(data, dateStart, dateEnd);
                // The three US-locale patterns are tried in turn, and if none matches, as with the
                // empty string of a missing date, the item is dated now. Text in the form day
                // name, day number, month, year fails pattern A at the day number but matches B.
                try {
                    item.date = dateFormatA.parse(NASAdate);
                } catch (Exception exception1) {
                    try {
                        item.date = dateFormatB.parse(NASAdate);
                    } catch (Exception exception2) {
                        try {
                            item.date = dateFormatC.parse(NASAdate);
                        } catch (Exception exception3) {
                            item.date = new Date();
                        }
                    }
                }
                // if conditions are met, add the item to the list
                if (item.title != null && item.link != null) {
                    // Items need both a title and a link; items missing either are dropped without
                    // being counted.
                    feedList.add(item);
                    feedCount++;
                }
                itemFound = false;
                linkOK = false;
                descOK = false;
                // Link and description offsets are not reset, but linkOK and descOK were cleared
                // above and are set again only when the next item opens those elements.
                titleStart = titleEnd = dateStart = dateEnd = 0;
            }
            // check for '</rss' tag or if enough posts retrieved (more than 15)
            if ((data[i] == '<' &&
                    data[i + 1] == '/' &&
                    data[i + 2] == 'r' &&
                    data[i + 3] == 's' &&
                    data[i + 4] == 's')
                    || feedCount > 15) {
                // Stops on </rss, or once 16 items have been kept.
                break;
            }
        }
        if(!feedList.isEmpty()) {
            // sort the list of feeds by date
            Collections.sort(feedList);
        }
        loadedData = true;
        // Runs on the OkHttp thread, so the host receives onTaskCompleted off the main thread.
        if (mCallback != null && isAdded()) {
            // report that the parser fragment has finished parsing the RSS feed
            mCallback.onTaskCompleted();
        }
    }

    // callback for when rss feed has been parsed
    interface ParserCallback {
        /**
         * Called from the network callback thread once loading has ended, whether it succeeded or
         * not.
         */
        void onTaskCompleted();
    }
}
