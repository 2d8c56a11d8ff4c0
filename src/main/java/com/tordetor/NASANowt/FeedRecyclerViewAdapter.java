/*
 * Binds the FeedItem list to RecyclerView rows inflated from the feeditem layout, each showing a
 * title and a one- or two-line subtitle. Before display, titles and summaries have tags stripped
 * by regex and a few HTML entities replaced. The list is held by reference, so the adapter shows
 * whatever its owner has put into it. Row clicks are forwarded with their position to the
 * registered ItemClickListener, which can look the item up through getItem.
 */
package com.tordetor.NASANowt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.List;

/**
 * Holds the list of RSS feed items for the RecyclerView
 */
public class FeedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final List<FeedItem> mFeedData;
    private ItemClickListener mClickListener;
    private final Context mCtx;

    // data is passed into the constructor
    FeedRecyclerViewAdapter(Context ctx, List<FeedItem> data) {
        mFeedData = data;
        mCtx = ctx;
    }

    // allows clicks events to be caught
    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.feeditem, parent, false);
        return new RowViewHolder(view);
    }

    // binds the data to the TextView in each row
    @SuppressLint("SetTextI18n")
    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // A null item sets no text, so the recycled holder keeps whatever it showed last.
        FeedItem feedItem = mFeedData.get(position);

        final RowViewHolder rowHolder = (RowViewHolder) holder;

        if (feedItem != null) {
            // Replaces every complete <...> tag with a space. The next line removes a tag broken
            // by a newline, and replaceFirst then removes the text before the first leftover '>'
            // on its line, such as the tail of a tag cut off before the text.
            String title = feedItem.title.replaceAll("<(.*?)\\>", " ");
            title = title.replaceAll("<(.*?)\\\n", " ");
            title = title.replaceFirst("(.*?)\\>", " ");
            title = title.replace("&amp;", "&");
            title = title.replace("&#039;", "'");
            title = title.replace("&quot;", "\"");
            title = title.replace("&#8211;", "-");

            rowHolder.titleTextView.setText(title);

            if (feedItem.summary != null) {
                String brief = feedItem.summary;
                // Truncating before the stripping keeps the regex work to at most 256 characters.
                if (brief.length() > 256) {
                    brief = brief.substring(0, 256);
                }

                String summary = brief.replaceAll("<(.*?)\\>", " ");
                summary = summary.replaceAll("<(.*?)\\\n", " ");
                summary = summary.replaceFirst("(.*?)\\>", " ");
                summary = summary.replace("&amp;", "&");
                summary = summary.replace("&#039;", "'");
                summary = summary.replace("&quot;", "\"");
                summary = summary.replace("&nbsp;", " ");
                summary = summary.replace("&#8211;", "-");

                // Line counts are set on every bind because holders are recycled between rows with
                // a summary and rows showing a date or a blank.
                rowHolder.subtitleTextView.setLines(2);
                rowHolder.subtitleTextView.setText(summary);

            } else if (feedItem.date != null) {

                rowHolder.subtitleTextView.setLines(1);
                rowHolder.subtitleTextView.setText(dateTimeFormat.format(feedItem.date));

            } else {

                rowHolder.subtitleTextView.setLines(1);
                rowHolder.subtitleTextView.setText(" ");
            }
        }
        // launch the detail view for the row
        rowHolder.mView.setOnClickListener(v -> {
            // Passes the position captured at bind time; the listener looks the item up through
            // getItem.
            if (mClickListener != null) mClickListener.onItemClick(rowHolder.mView, position);
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mFeedData.size();
    }

    // returns the feed item at the given position
    FeedItem getItem(int id) {
        return mFeedData.get(id);
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    // stores and recycles views as they are scrolled off screen
    private static class RowViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        TextView titleTextView;
        TextView subtitleTextView;

        RowViewHolder(View view) {
            super(view);
            mView = view;
            titleTextView = view.findViewById(R.id.title);
            subtitleTextView = view.findViewById(R.id.subtitle);
        }

        @NonNull
        @Override
        public String toString() {
            return super.toString() + " '" + titleTextView.getText() + "'";
        }
    }
}
