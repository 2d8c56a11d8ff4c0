package com.tordetor.NASANowt;

import java.util.Date;

/**
 * One item of an RSS feed, as FeedParserFragment reads it. Items sort newest first.
 */
public class FeedItem implements Comparable<FeedItem> {
    public String title;
    public String link;
    public String summary;
    public Date date;

    @Override
    public int compareTo(FeedItem other) {
        return other.date.compareTo(date);
    }
}
