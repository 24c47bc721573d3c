/*
 * Backs a dropdown RecyclerView whose rows are the fixed Time entries, followed by the session's
 * streaming channels and one catch-all row. The channel array is read lazily from the session in
 * getItemCount and dropped whenever the session's channel observable reports a change, which also
 * triggers a full rebind. The observer is registered when the first RecyclerView attaches and
 * removed when the last one detaches. Time and channel selection are tracked separately; the
 * setters and the attach callback change the selected state of existing row views directly instead
 * of rebinding them, and clicks go to the time or the channel listener by position.
 */
package de.evlator.klack.model;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;

import java.util.ArrayList;

import evlator.klack.phone.R;

/**
 * Positions 0 to 7 are the fixed Time entries. The positions after them are the streaming channels
 * from the session, indexed as position minus sItems.length, followed by one "Alle Anbieter" row
 * (channel id 0).
 */
public class TimeStreamingRecyclerAdapter extends AbstractTimeRecyclerAdapter<TimeStreamingRecyclerAdapter.ViewHolder>
{
	/** Die statischen Einträge. */
	private static final Time[] sItems = new Time[]{
			Time.Now,
			Time.Soon,
			Time.PrimeTime,
			Time.NightTime,
			Time.Tomorrow,
			Time.DayAfterTomorrow,
			Time.Yesterday,
			Time.OtherDateTime
	};

	/** Bitmask für {@link #updateHolderSelection(ViewHolder, int, int)} */
	private static final int FLAG_SET_TIME = 1;

	/** Bitmask für {@link #updateHolderSelection(ViewHolder, int, int)} */
	private static final int FLAG_SET_CHANNEL = 2;

	/** Die von der Session gelesenen Streaming-Channels */
	private Channel[] aItems;

	/** Registrierter, gemerkter Observer */
	private DataSetObserver aObserver;

	/** Die RecyclerViews, an die dieser Adapter angehängt ist */
	private ArrayList<RecyclerView> aRecyclerViews;

	/** Der Listener, der bei angeklickten Channels aufgerufen wird.
	 * Hat natürlich auch einen 0-Channel */
	private OnChannelClickListener aOnChannelClickListener;

	/** Welcher Streaming-Channel ist gerade ausgewählt? */
	private int aSelectedChannelId = -1;


	public TimeStreamingRecyclerAdapter()
	{
	}


	public void setOnChannelClickListener(OnChannelClickListener pOnChannelClickListener)
	{
		aOnChannelClickListener = pOnChannelClickListener;
	}


	@Override
	public void setSelectedTime(Time pSelectedTime)
	{
		// Only a real change walks the views; the comparison is against the inherited
		// aSelectedTime field.
		if (aSelectedTime != pSelectedTime)
		{
			aSelectedTime = pSelectedTime;

			// Only rows currently attached to a RecyclerView are updated here; rows attached later
			// get their state in onViewAttachedToWindow.
			if ((aRecyclerViews != null) && (aItems != null))
			{
				for (RecyclerView aRecyclerView : aRecyclerViews)
				{
					int aChildCount = aRecyclerView.getChildCount();
					for (int i = aChildCount - 1; i >= 0; --i)
					{
						View aChild = aRecyclerView.getChildAt(i);
						ViewHolder aHolder = (ViewHolder) aRecyclerView.getChildViewHolder(aChild);
						if (aHolder != null)
						{
							// The holder's adapter position may be -1; the range check in
							// updateHolderSelection then leaves the view unchanged.
							updateHolderSelection(aHolder, aHolder.getAdapterPosition(), FLAG_SET_TIME);
						}
					}
				}
			}
		}
	}


	/** Der Setter, der sich um die Hervorhebung der Channels
	 * kümmert. */
	public void setSelectedStreamChannel(int pSelectedId)
	{
		if (aSelectedChannelId != pSelectedId)
		{
			// 0 selects the "Alle Anbieter" row; -1, the initial value, matches no row unless a
			// channel has that id.
			aSelectedChannelId = pSelectedId;

			// aItems must be loaded because the channel branch of updateHolderSelection reads its
			// length.
			if ((aRecyclerViews != null) && (aItems != null))
			{
				for (RecyclerView aRecyclerView : aRecyclerViews)
				{
					int aChildCount = aRecyclerView.getChildCount();
					for (int i = aChildCount - 1; i >= 0; --i)
					{
						View aChild = aRecyclerView.getChildAt(i);
						ViewHolder aHolder = (ViewHolder) aRecyclerView.getChildViewHolder(aChild);
						if (aHolder != null)
						{
							updateHolderSelection(aHolder, aHolder.getAdapterPosition(), FLAG_SET_CHANNEL);
						}
					}
				}
			}
		}
	}


	@Override
	public void onAttachedToRecyclerView(RecyclerView pRecyclerView)
	{
		super.onAttachedToRecyclerView(pRecyclerView);

		// One adapter may serve several RecyclerViews; all of them are kept so selection changes
		// reach every visible row.
		if (aRecyclerViews == null)
			aRecyclerViews = new ArrayList<>();

		if (aRecyclerViews.isEmpty())
		{
			// A single observer is shared by all attached views; on a channel change it drops the
			// cached array so the next getItemCount reloads it.
			aObserver = new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					aItems = null;
					notifyDataSetChanged();
				}
			};

			AbstractSession.getInstance().aChannelsObservable.registerObserver(aObserver);
		}

		aRecyclerViews.add(pRecyclerView);
	}


	@Override
	public void onDetachedFromRecyclerView(RecyclerView pRecyclerView)
	{
		super.onDetachedFromRecyclerView(pRecyclerView);
		aRecyclerViews.remove(pRecyclerView);

		if (aRecyclerViews.isEmpty())
		{
			// With the last view gone, the observer is unregistered and the cached channels and
			// view list are released, so a later attach starts afresh.
			AbstractSession.getInstance().aChannelsObservable.unregisterObserver(aObserver);
			aObserver = null;
			aItems = null;
			aRecyclerViews = null;
		}
	}

	@Override
	public int getItemCount()
	{
		if (aItems == null)
		{
			// Loaded on demand; with 3 channels the count is 8 + 3 + 1 = 12.
			aItems = AbstractSession.getStreamingChannels();
		}

		return sItems.length + aItems.length + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// 0: time entries, 1: streaming channels
		return position < sItems.length ? 0 : 1;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		// Time rows and channel rows use different layouts; the catch-all row shares the streaming
		// layout.
		final ViewHolder viewHolder = new ViewHolder(
				LayoutInflater.from(viewGroup.getContext())
						.inflate(viewType == 0 ? R.layout.dropdownitem_time : R.layout.dropdownitem_streaming, viewGroup, false));

		viewHolder.itemView.setOnClickListener(v -> {
			if (aItems != null)
			{
				// A position of -1 means the holder has no current adapter position, and the tap
				// is dropped.
				int aPos = viewHolder.getAdapterPosition();
				if (aPos >= 0)
				{
					if (aPos < sItems.length)
					{
						if (aOnTimeClickListener != null)
							aOnTimeClickListener.onTimeClicked(sItems[aPos]);
					}
					else if (aOnChannelClickListener != null)
					{
						// Example with 3 channels: position 10 becomes index 2 and reports that
						// channel's id, and position 11 becomes 3 and reports 0 for the catch-all
						// row.
						aPos -= sItems.length;
						if (aPos < aItems.length)
							aOnChannelClickListener.onChannelClicked(aItems[aPos].mId);
						else
							aOnChannelClickListener.onChannelClicked(0);
					}
				}
			}
		});

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position)
	{
		// Passing both flags is harmless: a time row fails the channel range check after
		// sItems.length is subtracted, and a channel row fails the time check.
		updateHolderSelection(viewHolder, position, FLAG_SET_TIME | FLAG_SET_CHANNEL);

		if (viewHolder.textView != null)
		{
			final String streamingName;

			if (position < sItems.length)
			{
				final Time time = sItems[position];
				streamingName = time.toString();
			}
			else
			{
				// Same index shift as in the click handler; the index equal to aItems.length is
				// the catch-all row.
				position -= sItems.length;
				if (position < aItems.length)
				{
					final Channel channel = aItems[position];
					streamingName = channel.getNameClean();
				}
				else
				{
					streamingName = "Alle Anbieter";
				}
			}

			// An empty name clears the view only if it holds text, and other names are set only
			// when they differ, so unchanged rows are not touched.
			if (TextUtils.isEmpty(streamingName))
			{
				if (!TextUtils.isEmpty(viewHolder.textView.getText()))
					viewHolder.textView.setText(null);
			}
			else if (!TextUtils.equals(streamingName, viewHolder.textView.getText()))
			{
				viewHolder.textView.setText(streamingName);
			}
		}
	}

	@Override
	public void onViewAttachedToWindow(ViewHolder pViewHolder)
	{
		super.onViewAttachedToWindow(pViewHolder);

		// The setters reach only attached children, so a row that was off-screen during a
		// selection change is corrected when it attaches again.
		updateHolderSelection(pViewHolder, pViewHolder.getAdapterPosition(), FLAG_SET_TIME | FLAG_SET_CHANNEL);
	}

	private void updateHolderSelection(ViewHolder pRecycleThisHolder, int pPosition, int pFlags)
	{
		if ((pFlags & FLAG_SET_TIME) == FLAG_SET_TIME)
		{
			if ((pPosition >= 0) && (pPosition < sItems.length))
			{
				pRecycleThisHolder.itemView.setSelected(sItems[pPosition] == aSelectedTime);
			}
		}

		if ((pFlags & FLAG_SET_CHANNEL) == FLAG_SET_CHANNEL)
		{
			// Example: position 9 becomes channel index 1, while time positions 0 to 7 become
			// negative and fail both checks below.
			pPosition -= sItems.length;

			if ((pPosition >= 0) && (pPosition < aItems.length))
			{
				pRecycleThisHolder.itemView.setSelected(aItems[pPosition].mId == aSelectedChannelId);
			}
			else if (pPosition == aItems.length)
			{
				// 0-Item
				pRecycleThisHolder.itemView.setSelected(aSelectedChannelId == 0);
			}
		}
	}


	static class ViewHolder extends RecyclerView.ViewHolder
	{
		/** Nicht jedes Layout hat ein TextView, daher kann dies null sein. */
		private final TextView textView;

		ViewHolder(View view)
		{
			super(view);

			// Looked up with the base module's id; layouts without such a TextView leave textView
			// null.
			final View aChild = view.findViewById(de.gong.base.R.id.item_title);
			if (aChild instanceof TextView)
				textView = (TextView) aChild;
			else
				textView = null;
		}
	}

}
