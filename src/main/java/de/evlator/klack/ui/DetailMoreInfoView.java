/*
 * Shows a broadcast's extra information as a vertical list of labels and values built from
 * TextViews. setBroadcast stores the info array and start/end times, then refresh() rebuilds the
 * children in place. refresh() reuses pooled TextViews, reorders them and drops leftover children,
 * while aBlockRequestLayout keeps requestLayout() quiet until the caller asks for one layout pass.
 * The view is GONE while there is no info array.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastReceiver;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.ui.TextView;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Array;

import java.util.Calendar;
import java.util.Locale;

public class DetailMoreInfoView extends LinearLayout implements IBroadcastReceiver {

	/**
	 * Entries alternate label (even index) and value (odd index); null entries produce no child
	 * view.
	 */
	private String[] aPinInfos;

	/**
	 * Pools of label and value views reused across refreshes, so repeated updates mostly re-text
	 * existing views instead of allocating.
	 */
	private Array<TextView> aTmpKeys = new Array<>(0, 4);
	private Array<TextView> aTmpValues = new Array<>(0, 4);
	private Typeface aTypefaceNormal;
	private Typeface aTypefaceItalic;

	/**
	 * Broadcast start and end times in epoch seconds, multiplied by 1000 before being set on a
	 * Calendar.
	 */
	private int aPinTimeIn;
	private int aPinTimeOut;
	/**
	 * While true, requestLayout() is swallowed, so bulk child edits do not each schedule a layout.
	 */
	private boolean aBlockRequestLayout;

	public DetailMoreInfoView(final Context context) {
		this(context, null);
	}

	public DetailMoreInfoView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DetailMoreInfoView(final Context context, final AttributeSet attrs, final int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public DetailMoreInfoView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs);
		setVisibility(View.GONE);
		setOrientation(VERTICAL);

		aTypefaceNormal = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.NORMAL);
		aTypefaceItalic = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.ITALIC);
	}

	/**
	 * Walks the info array, taking the n-th label or value view from its pool by running count,
	 * re-texting it and placing it at the next child position; later pool views that are no longer
	 * needed are removed as children but stay pooled.
	 */
	private void refresh() {
		aBlockRequestLayout = true;
		if (aPinInfos != null) {
			int prevChild = 0;
			int prevIn = 0;
			int prevOut = 0;
			// Incremented whenever a view is added, so it keeps matching the real child count for
			// the trailing removal.
			int nowChild = getChildCount();
			final int additionalKeyOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			final int additionalValueOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f/12f, getResources().getDisplayMetrics());
			boolean isAirTime = false;
			for (int i = 0; i < aPinInfos.length; i++) {
				if (aPinInfos[i] == null) {
					continue;
				}
				final TextView view;
				if (i % 2 == 0) {
					if (aTmpKeys.size() > prevIn) {
						view = aTmpKeys.get(prevIn);
					}
					else {
						view = new TextView(getContext());
						aTmpKeys.push(view);
						view.setTypeface(aTypefaceItalic);
						view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

						// Padding is set only when a label view is created, so the first pooled
						// label never gets the extra top gap.
						if (prevIn > 0) {
							view.setPadding(0, additionalKeyOffset, 0, 0);
						}
					}
					// Remembered for the following value, which is then replaced by a formatted
					// air time.
					isAirTime = "Ausstrahlung".equalsIgnoreCase(aPinInfos[i]);
					view.setText(aPinInfos[i] + ":");
					prevIn++;
				}
				else {
					if (aTmpValues.size() > prevOut) {
						view = aTmpValues.get(prevOut);
					}
					else {
						view = new TextView(getContext());
						aTmpValues.push(view);
						view.setTypeface(aTypefaceNormal);
						view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
						view.setPadding(0, additionalValueOffset, 0, 0);
						view.setLineSpacing(0, 1.15f);
					}
					// A start time of 0 means no time is known, so the raw value text is kept.
					if (isAirTime && aPinTimeIn > 0) {
						final StringBuilder builder = new StringBuilder();
						final Calendar calendar = BroadcastFactoryNG.getLocalCalendar();
						calendar.setTimeInMillis(aPinTimeIn * 1000L);
						switch (TimeUtil.getLocalDayDiff(aPinTimeIn, (int) (System.currentTimeMillis() / 1000L))) {
							case 0:
								builder.append("Heute ");
								break;
							case 1:
								builder.append("Morgen ");
								break;
							case -1:
								builder.append("Gestern ");
								break;
							default:
								// Day and month are zero-padded and the month is shifted from
								// Calendar's 0-based value, so day 5 of the first month gives
								// "05.01. ".
								if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
									builder.append('0');
								}
								builder.append(calendar.get(Calendar.DAY_OF_MONTH));
								builder.append('.');
								if (calendar.get(Calendar.MONTH) + 1 < 10) {
									builder.append('0');
								}
								builder.append(1 + calendar.get(Calendar.MONTH));
								builder.append(". ");
						}
						builder.append(String.format(Locale.GERMAN, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
						// The end time is appended only when it is not before the start, giving
						// for example "Heute 20:15-21:45".
						if (aPinTimeOut >= aPinTimeIn) {
							builder.append('-');
							calendar.setTimeInMillis(aPinTimeOut * 1000L);
							builder.append(String.format(Locale.GERMAN, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
						}
						view.setText(builder);
					}
					else {
						view.setText(aPinInfos[i]);
					}
					prevOut++;
				}
				// New views are added without a layout request; views already attached are
				// detached and reattached only when their index differs from the target slot.
				if (view.getParent() == null) {
					addViewInLayout(view, prevChild, view.getLayoutParams() == null ? generateDefaultLayoutParams() : view.getLayoutParams(), true);
					nowChild++;
				} else {
					final int index = indexOfChild(view);
					if (index != prevChild) {
						detachViewFromParent(index);
						attachViewToParent(view, prevChild, view.getLayoutParams() == null ? generateDefaultLayoutParams() : view.getLayoutParams());
					}
				}
				prevChild++;
			}
			// Children from prevChild on belong to entries that no longer exist.
			if (prevChild != nowChild) {
				removeViewsInLayout(prevChild, nowChild - prevChild);
			}
		}
		else {
			removeAllViewsInLayout();
		}
		aBlockRequestLayout = false;
	}

	/* (non-Javadoc)
	 * @see de.evlator.gong.model.broadcast.IBroadcastReceiver#setBroadcast(de.evlator.gong.model.broadcast.BroadcastNG)
	 */
	@Override
	public void setBroadcast(final BroadcastNG broadcast) {
		if (broadcast == null) {
			if (aPinInfos != null) {
				aPinInfos = null;
				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;
				setVisibility(View.GONE);
			}
			aPinTimeIn = 0;
			aPinTimeOut = 0;
			return;
		}
		else if (aPinInfos != broadcast.moreInfo) {
			aPinTimeIn = broadcast.time;
			aPinTimeOut = broadcast.timeEnd;
			if (aPinInfos == null) {
				aPinInfos = broadcast.moreInfo;
				// The view is GONE here, so making it visible after the refresh triggers the
				// layout.
				refresh();
				setVisibility(View.VISIBLE);
			}
			else if ((aPinInfos = broadcast.moreInfo) == null) {
				aBlockRequestLayout = true;
				removeAllViewsInLayout();
				aBlockRequestLayout = false;
				setVisibility(View.GONE);
			}
			else {
				// refresh() suppresses layout requests, so one explicit request follows it.
				refresh();
				requestLayout();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#requestLayout()
	 */
	@Override
	public void requestLayout() {
		// Also blocks the requests that child edits make during refresh() or removal.
		if (!aBlockRequestLayout) {
			super.requestLayout();
		}
	}

}
