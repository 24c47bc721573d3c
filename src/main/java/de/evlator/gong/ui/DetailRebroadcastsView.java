package de.evlator.gong.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.SubBroadcastNG;
import de.evlator.gong.model.session.AbstractSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The further airings of a broadcast on the detail screen, one row each (day, time, channel, episode).
 * Collapsed it shows the first rows only; a tap on a row opens that airing. Without any it is gone.
 */
public class DetailRebroadcastsView extends LinearLayout {

	private static final int COLLAPSED_ROWS = 3;

	private SubBroadcastNG[] mItems;

	private boolean mCollapsed = true;

	private OnBroadcastClickListener mListener;

	public DetailRebroadcastsView(Context context) {
		this(context, null);
	}

	public DetailRebroadcastsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setVisibility(GONE);
	}

	/**
	 * The airings this view lists from the broadcast.
	 */
	protected SubBroadcastNG[] getItems(BroadcastNG broadcast) {
		return broadcast.rebroadcasts;
	}

	public void setBroadcast(BroadcastNG broadcast) {
		mItems = broadcast == null ? null : getItems(broadcast);
		show();
	}

	public boolean isCollapsed() {
		return mCollapsed;
	}

	public void setCollapsed(boolean collapsed) {
		if (mCollapsed != collapsed) {
			mCollapsed = collapsed;
			show();
		}
	}

	public void setOnBroadcastClickListener(OnBroadcastClickListener listener) {
		mListener = listener;
	}

	private void show() {
		removeAllViews();
		if (mItems == null || mItems.length == 0) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);
		final int count = mCollapsed ? Math.min(COLLAPSED_ROWS, mItems.length) : mItems.length;
		for (int i = 0; i < count; i++) {
			final SubBroadcastNG item = mItems[i];
			final TextView row = new TextView(getContext());
			row.setText(formatRow(item));
			row.setPadding(0, 4, 0, 4);
			row.setOnClickListener(v -> {
				if (mListener != null) {
					mListener.onBroadcastClicked(item.id, null, v);
				}
			});
			addView(row);
		}
		if (count < mItems.length) {
			final TextView more = new TextView(getContext());
			more.setText("mehr...");
			// A tap on the hint reaches this view's own click listener, which expands it.
			more.setOnClickListener(v -> performClick());
			addView(more);
		}
	}

	private CharSequence formatRow(SubBroadcastNG item) {
		final StringBuilder builder = new StringBuilder();
		builder.append(new SimpleDateFormat("EE dd.MM. HH:mm", Locale.GERMAN).format(new Date(item.time * 1000L)));
		final Channel channel = AbstractSession.getChannelById(item.channelId);
		if (channel != null && !TextUtils.isEmpty(channel.getName())) {
			builder.append(" \u2013 ").append(channel.getName());
		}
		if (!TextUtils.isEmpty(item.episodeTitle)) {
			builder.append(" \u2013 ").append(item.episodeTitle);
		}
		return builder;
	}
}
