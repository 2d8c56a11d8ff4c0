/*
 * Feeds a RecyclerView from an array of string resource IDs. Each ID renders as a header row if it
 * is in the header set and as a title row otherwise. Only title rows respond to taps, passing
 * their position to a listener, which can map the position back to the ID with getItemResourceID.
 */
package com.tordetor.NASANowt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;

public class TitleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final int HEADER_ROW = 0;
	private static final int TITLE_ROW = 1;

	/**
	 * Row order and content; each entry is passed to setText as a string resource.
	 */
	private final int[] mIntData;
	/**
	 * Membership is by ID, so repeated IDs all share the same row type; a null set makes every row
	 * a title row.
	 */
	private final HashSet<Integer> mHeaders;
	private final Context mCtx;
	private ItemClickListener mClickListener;

	// data is passed into the constructor
	TitleRecyclerViewAdapter(Context ctx, int[] ids, HashSet<Integer> headers) {
		mIntData = ids;
		mHeaders = headers;
		mCtx = ctx;
	}

	// allows clicks events to be caught
	void setClickListener(ItemClickListener itemClickListener) {
		this.mClickListener = itemClickListener;
	}


	// inflates the row layout from xml when needed
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view;
		RecyclerView.ViewHolder viewHolder;

		// Any view type other than HEADER_ROW gets the title layout.
		if (viewType == HEADER_ROW) {
			view = LayoutInflater.from(mCtx).inflate(R.layout.title_header_item, parent, false);
			viewHolder = new HeaderViewHolder(view);
		} else {
			view = LayoutInflater.from(mCtx).inflate(R.layout.title_list_item, parent, false);
			viewHolder = new TitleViewHolder(view);
		}
		return viewHolder;
	}

	@Override
	public int getItemViewType(int position) {
		// The type is decided per ID, so changing mHeaders changes how rows are classified.
		int id = mIntData[position];
		if (mHeaders != null && mHeaders.contains(id))
			return HEADER_ROW;
		return TITLE_ROW;
	}

	// binds the data to the TextView in each row
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		switch (holder.getItemViewType()) {
			case TITLE_ROW:
				final TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
				int id = mIntData[position];
				titleViewHolder.mTitleTextView.setText(id);
				// The listener is attached on every bind with that bind's position; mClickListener
				// is read at tap time, so a listener set after binding still receives clicks.
				titleViewHolder.mView.setOnClickListener(view -> {
					if (mClickListener != null) mClickListener.onItemClick(titleViewHolder.mView, position);
				});
				break;
			// Headers get text but no click handler.
			case HEADER_ROW:
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
				id = mIntData[position];
				headerViewHolder.mHeaderText.setText(id);
				break;
			default:
				break;
		}
	}

	// total number of rows
	@Override
	public int getItemCount() {
		return mIntData.length;
	}

	/**
	 * Lets click handlers turn a reported position back into the string resource ID shown there.
	 */
	int getItemResourceID(int position) {
		return mIntData[position];
	}

	// stores and recycles views as they are scrolled off screen
	private static class TitleViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mTitleTextView;

		public TitleViewHolder(View view) {
			super(view);
			mView = view;
			// Both holders look up the same view ID, so each row layout must define it.
			mTitleTextView = view.findViewById(R.id.title);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mTitleTextView.getText() + "'";
		}

		public interface ItemClickListener {
			void onItemClick(View view, int position);
		}
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public final View mView;
		public final TextView mHeaderText;

		public HeaderViewHolder(View view) {
			super(view);
			mView = view;
			mHeaderText = view.findViewById(R.id.title);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + mHeaderText.getText() + "'";
		}
	}

	// implemented to respond to row clicks
	public interface ItemClickListener {
		/**
		 * The position is the one captured when the row was last bound.
		 */
		void onItemClick(View view, int position);
	}
}
