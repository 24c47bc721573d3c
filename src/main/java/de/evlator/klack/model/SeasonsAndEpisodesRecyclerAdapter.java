/*
 * Shows a broadcast's stream seasons as a flat list of rows: each season that has episodes gets a
 * header row, followed by its episode rows when that season is expanded. update rebuilds the row
 * list from the broadcast and the set of expanded season ids, then patches the adapter's list and
 * sends range notifications for the difference. Tapping a season header toggles its id and calls
 * update again with the same broadcast; tapping an episode hands its channel and episode to the
 * hosting activity. The expanded ids can be stored in and restored from a SparseArray, and the
 * nested ItemDecoration adds spacing after each season group.
 */
package de.evlator.klack.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.StreamEpisode;
import de.evlator.gong.model.broadcast.StreamSeason;
import de.evlator.klack.app.AbstractActivity;
import de.evlator.klack.model.session.Session;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class SeasonsAndEpisodesRecyclerAdapter extends RecyclerView.Adapter<SeasonsAndEpisodesRecyclerAdapter.ViewHolderBase>
{
	private static final int VIEW_TYPE_SEASON = 1;
	private static final int VIEW_TYPE_EPISODE = 2;

	/**
	 * Last broadcast passed to update; it is compared by reference to decide whether the expanded
	 * ids are reset.
	 */
	private BroadcastNG aBroadcast;
	/**
	 * Rows currently shown, in display order; getItemCount, getItemViewType and binding all read
	 * this list, so it may only change together with a matching notify call.
	 */
	private ArrayList<ItemBase> aItems = new ArrayList<>();
	/**
	 * Ids of expanded seasons, kept across updates of the same broadcast.
	 */
	private ArrayList<Integer> aExpandedSeasonIds = new ArrayList<>();

	static abstract class ItemBase
	{
		/**
		 * Either VIEW_TYPE_SEASON or VIEW_TYPE_EPISODE, returned as is by getItemViewType to pick
		 * the holder class.
		 */
		int viewType;

		ItemBase(int viewType)
		{
			this.viewType = viewType;
		}
	}

	/**
	 * Parcelable wrapper for the expanded season ids, written as a count followed by one int per
	 * id.
	 */
	private static class SavedState implements Parcelable
	{
		private Integer[] expandedSeasons;

		private SavedState()
		{

		}

		protected SavedState(Parcel in)
		{
			// With a count of zero no array is created and expandedSeasons stays null.
			final int totalSize = in.readInt();
			if (totalSize > 0)
			{
				expandedSeasons = new Integer[totalSize];
				for (int i = 0; i < totalSize; i++)
				{
					expandedSeasons[i] = in.readInt();
				}
			}
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			// A null array is written as count zero, which the reading constructor mirrors.
			final int totalSize = (expandedSeasons != null ? expandedSeasons.length : 0);
			out.writeInt(totalSize);
			for (int i = 0; i < totalSize; i++)
			{
				out.writeInt(expandedSeasons[i]);
			}
		}
	}

	/**
	 * Toggles the season between expanded and collapsed and rebuilds the rows; because the
	 * broadcast is unchanged, update keeps the other expanded ids.
	 */
	private void setExpanded(final int seasonId)
	{
		if (aExpandedSeasonIds.contains(seasonId))
		{
			// The cast selects ArrayList.remove(Object); passing the bare int would remove by
			// index instead.
			aExpandedSeasonIds.remove((Integer) seasonId);
		}
		else
		{
			aExpandedSeasonIds.add(seasonId);
		}
		update(aBroadcast);
	}

	public void saveState(SparseArray<Parcelable> aSaveDataContainer)
	{
		// Nothing is stored when no season is expanded, so restoreState then finds no entry and
		// leaves the current ids as they are.
		if (aExpandedSeasonIds.size() > 0)
		{
			SavedState aSaveData = new SavedState();

			aSaveData.expandedSeasons = aExpandedSeasonIds.toArray(new Integer[]{});

			aSaveDataContainer.put(R.id.save_data_stream_seasons, aSaveData);
		}
	}

	public void restoreState(SparseArray<Parcelable> aSaveDataContainer)
	{
		// Anything other than a SavedState under this key, including null, is ignored.
		Parcelable aSavedData = aSaveDataContainer.get(R.id.save_data_stream_seasons);

		if (aSavedData instanceof SavedState)
		{
			final SavedState aSaveData = (SavedState) aSavedData;
			// Replaces the ids already present and rebuilds the rows. A later update with a
			// different broadcast clears them again.
			aExpandedSeasonIds.clear();
			aExpandedSeasonIds.addAll(Arrays.asList(aSaveData.expandedSeasons));
			update(aBroadcast);
		}
	}

	private boolean isExpanded(final int seasonId)
	{
		return aExpandedSeasonIds.contains(seasonId);
	}

	static class ItemSeason extends ItemBase
	{
		int seasonNumber;
		int episodeCount;
		String language;
		String label;
		/**
		 * Season id from StreamSeason.getId, used as the key in aExpandedSeasonIds.
		 */
		int id;

		ItemSeason()
		{
			super(VIEW_TYPE_SEASON);
		}
	}

	static class ItemEpisode extends ItemBase
	{
		StreamEpisode episode;
		Channel channel;
		/**
		 * Alternation flag for neighbouring episode rows of one season, chosen in update and
		 * turned into an image level by the holder.
		 */
		boolean isOdd;

		ItemEpisode(StreamEpisode episode, Channel channel, boolean shouldAlternateColor)
		{
			super(VIEW_TYPE_EPISODE);
			this.episode = episode;
			this.channel = channel;
			this.isOdd = shouldAlternateColor;
		}
	}

	abstract class ViewHolderBase extends RecyclerView.ViewHolder
	{
		ViewHolderBase(View v)
		{
			super(v);
		}

		void update(ItemBase aItem)
		{
		}

		void updateSelf()
		{
		}

		void reset()
		{
		}
	}

	class ViewHolderSeason extends ViewHolderBase
	{
		ItemSeason season;

		View indicator;
		TextView viewSeason;
		TextView viewLabel;
		TextView viewLanguage;
		TextView viewEpisodes;

		ViewHolderSeason(View v)
		{
			super(v);
			// The click reads the season bound at that moment; after reset it is null and the tap
			// does nothing.
			v.setOnClickListener(v1 -> {
				if (season != null)
				{
					setExpanded(season.id);
				}
			});

			indicator = v.findViewById(evlator.klack.phone.R.id.icon_indicator);
			viewSeason = (TextView) v.findViewById(evlator.klack.phone.R.id.text_season);
			viewLanguage = (TextView) v.findViewById(evlator.klack.phone.R.id.text_language);
			viewEpisodes = (TextView) v.findViewById(evlator.klack.phone.R.id.text_episodes);
			viewLabel = (TextView) v.findViewById(evlator.klack.phone.R.id.text_package);
		}

		void update(ItemBase aItem)
		{
			if (!(aItem instanceof ItemSeason))
			{
				reset();
			}
			else
			{
				season = (ItemSeason) aItem;

				final StringBuilder text = new StringBuilder();

				// The selected state shows whether this season's episodes are currently listed.
				if (indicator != null)
					indicator.setSelected(isExpanded(season.id));

				if (viewSeason != null)
				{
					// For seasonNumber 2 this gives "Staffel 2"; the text is only set when it
					// differs from what the view already shows.
					text.append("Staffel ").append(season.seasonNumber);
					if (!TextUtils.equals(viewSeason.getText(), text))
					{
						viewSeason.setText(text);
					}
					// Clearing the builder after each field lets the next field start from an
					// empty buffer.
					text.setLength(0);
				}

				if (viewLanguage != null)
				{
					if (!TextUtils.equals(viewLanguage.getText(), season.language))
					{
						viewLanguage.setText(season.language);
					}
					text.setLength(0);
				}

				if (viewEpisodes != null)
				{
					// For 12 episodes this gives "12 Folgen".
					text.append(season.episodeCount).append(' ').append("Folgen");
					if (!TextUtils.equals(viewEpisodes.getText(), text))
					{
						viewEpisodes.setText(text);
					}
					text.setLength(0);
				}

				if (viewLabel != null)
				{
					text.append(season.label);
					if (!TextUtils.equals(viewLabel.getText(), text))
					{
						viewLabel.setText(text);
					}
					text.setLength(0);
				}
			}
		}

		/**
		 * Rebinds the holder with the season it last received; with none, update falls into reset.
		 */
		void updateSelf()
		{
			update(season);
		}

		void reset()
		{
			this.season = null;

			if (viewSeason != null)
				viewSeason.setText(null);

			if (viewLanguage != null)
				viewLanguage.setText(null);

			if (viewEpisodes != null)
				viewEpisodes.setText(null);

			if (viewLabel != null)
				viewLabel.setText(null);
		}
	}

	class ViewHolderEpisode extends ViewHolderBase
	{
		ItemEpisode episode;
		ImageView viewBackground;
		TextView viewTitle;
		TextView viewDuration;
		ImageView viewBackground2;
		ImageView viewForeground;

		ViewHolderEpisode(View v)
		{
			super(v);
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The activity is reached by casting the view's context, so the list has to be
					// shown inside an AbstractActivity.
					if (episode != null && episode.episode != null)
					{
						final Channel aChannel = episode.channel;
						AbstractActivity aActivity = ((AbstractActivity) v.getContext());
						aActivity.openInExternalAppOrShowPlayStore(aChannel, episode.episode);
					}
				}
			});

			viewBackground = (ImageView) v.findViewById(evlator.klack.phone.R.id.background);
			viewTitle = (TextView) v.findViewById(evlator.klack.phone.R.id.text_title);
			viewDuration = (TextView) v.findViewById(evlator.klack.phone.R.id.text_duration);

			viewBackground2 = (ImageView) v.findViewById(evlator.klack.phone.R.id.background_02);
			viewForeground = (ImageView) v.findViewById(evlator.klack.phone.R.id.foreground_fade);
		}


		void update(ItemBase aItem)
		{
			if (!(aItem instanceof ItemEpisode))
			{
				reset();
			}
			else
			{
				this.episode = (ItemEpisode) aItem;

				final StringBuilder text = new StringBuilder();

				if (viewTitle != null)
				{
					// For episode number 3 titled "Pilot" this gives "3. Pilot".
					text.append(episode.episode.getEpisodeNumber()).append('.').append(' ').append(episode.episode.getTitle());
					if (!TextUtils.equals(viewTitle.getText(), text))
					{
						viewTitle.setText(text);
					}
					text.setLength(0);
				}

				if (viewDuration != null)
				{
					// For a duration of 45 this gives "45 Min.".
					text.append(episode.episode.getDuration()).append(' ').append("Min.");
					if (!TextUtils.equals(viewDuration.getText(), text))
					{
						viewDuration.setText(text);
					}
					text.setLength(0);
				}

				if (viewBackground != null)
				{
					// isOdd true selects level 0 and false selects level 1 on the images, giving
					// alternating shades down a season.
					viewBackground.setImageLevel(episode.isOdd ? 0 : 1);
				}

				viewBackground2.setImageLevel(episode.isOdd ? 0 : 1);

				viewForeground.setImageLevel(episode.isOdd ? 0 : 1);

			}
		}


		void updateSelf()
		{
			update(episode);
		}


		/**
		 * Clears the texts and returns the images to level 0 so a recycled view shows no stale
		 * episode.
		 */
		void reset()
		{
			this.episode = null;

			if (viewTitle != null)
				viewTitle.setText(null);

			if (viewDuration != null)
				viewDuration.setText(null);

			if (viewBackground != null)
				viewBackground.setImageLevel(0);

			if (viewBackground2 != null)
				viewBackground2.setImageLevel(0);

			if (viewForeground != null)
				viewForeground.setImageLevel(0);
		}
	}

	public SeasonsAndEpisodesRecyclerAdapter()
	{

	}


	/**
	 * Rebuilds the full row list from the broadcast and applies it to aItems. A different
	 * broadcast reference, including a change to or from null, clears the expanded ids and expands
	 * the first season that has episodes; the same broadcast keeps them. Seasons without episodes
	 * get no row.
	 */
	public void update(BroadcastNG aBroadcast)
	{
		boolean autoExpandFirstSeason = false;
		if (aBroadcast != this.aBroadcast)
		{
			aExpandedSeasonIds.clear();
			autoExpandFirstSeason = true;
		}
		this.aBroadcast = aBroadcast;
		final StreamSeason[] aSeasons = (aBroadcast != null ? aBroadcast.getStreamSeasons() : null);
		final int itemCount = aItems.size();
		// With no seasons, all rows are removed in a single range notification; an already empty
		// list sends nothing.
		if ((aSeasons == null) || (aSeasons.length == 0))
		{
			if (itemCount > 0)
			{
				aItems.clear();
				notifyItemRangeRemoved(0, itemCount);
			}
		}
		else
		{
			ArrayList<ItemBase> aNewItems = new ArrayList<>();
			for (StreamSeason aSeason : aSeasons)
			{
				if (aSeason.hasEpisodes())
				{
					if (autoExpandFirstSeason)
					{
						// Only true before any row is added, so the first season with episodes is
						// the one expanded.
						if (aNewItems.size() == 0)
						{
							aExpandedSeasonIds.add(aSeason.getId());
						}
					}

					final StreamEpisode[] aEpisodes = aSeason.getEpisodes();
					final ItemSeason aItemSeason = new ItemSeason();
					aNewItems.add(aItemSeason);

					aItemSeason.id = aSeason.getId();
					aItemSeason.episodeCount = aEpisodes.length;
					aItemSeason.language = aSeason.getLanguageAsIso();
					aItemSeason.seasonNumber = aSeason.getSeasonNumber();
					aItemSeason.label = aSeason.getPackageText();

					if (isExpanded(aSeason.getId()))
					{
						// Starts true so the first flip gives the first episode false; each season
						// restarts the pattern.
						boolean shouldAlternateColor = true;
						for (StreamEpisode aEpisode : aEpisodes)
						{
							// switch between light/dark color for alternating colored items
							shouldAlternateColor = !shouldAlternateColor;

							// Each episode row carries the channel looked up from the broadcast's
							// channelId.
							final Channel aChannel = Session.getChannelById(aBroadcast.channelId);
							final ItemEpisode aItemEpisode = new ItemEpisode(aEpisode, aChannel, shouldAlternateColor);
							aNewItems.add(aItemEpisode);
						}
					}
				}
			}

			boolean isChanged = false;
			int newCount = aNewItems.size();

			if (itemCount != newCount)
			{
				isChanged = true;
			}

			// A length change is handled at the tail: surplus rows are dropped from the end, or
			// missing rows are appended from the new list. Example: 5 old and 3 new rows removes
			// positions 3 and 4 and notifies removal of 2 rows from position 3; 3 old and 5 new
			// appends new rows 3 and 4 and notifies insertion of 2 rows at 3.
			if (isChanged)
			{
				if (itemCount > newCount)
				{
					while (aItems.size() > newCount)
					{
						aItems.remove(aItems.size() - 1);
					}
					notifyItemRangeRemoved(newCount, itemCount - newCount);
				}
				else
				{
					for (int i = itemCount; i <= newCount - 1; i++)
					{
						aItems.add(i, aNewItems.get(i));
					}
					notifyItemRangeInserted(itemCount, newCount - itemCount);
				}
			}


			// Positions present in both lists are compared next. The item classes do not override
			// equals, so the check is by identity and each freshly built row replaces the old one
			// with a change notification; for 3 old and 5 new rows, positions 0 to 2 are replaced.
			int loopLimit = Math.min(itemCount, newCount);
			for (int i = 0; i < loopLimit; i++)
			{
				final ItemBase aCurrentItem = aItems.get(i);
				if (!aCurrentItem.equals(aNewItems.get(i)))
				{
					aItems.remove(i);
					aItems.add(i, aNewItems.get(i));
					notifyItemChanged(i);
				}
			}
		}
	}

	@Override
	public ViewHolderBase onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		final LayoutInflater aInflater = LayoutInflater.from(viewGroup.getContext());
		switch (viewType)
		{
			case VIEW_TYPE_SEASON:
				// Inflated without attaching; RecyclerView adds the view itself.
				return new ViewHolderSeason(aInflater.inflate(evlator.klack.phone.R.layout.item_stream_season, viewGroup, false));

			case VIEW_TYPE_EPISODE:
				return new ViewHolderEpisode(aInflater.inflate(evlator.klack.phone.R.layout.item_stream_episode, viewGroup, false));

			default:
				// Reached for any other view type, including the 0 that getItemViewType returns
				// for a position past the end.
				throw new IllegalStateException();
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Positions beyond aItems yield 0, which matches no view type.
		return (aItems.size() > position && getItem(position) != null ? getItem(position).viewType : 0);
	}

	@Override
	public void onBindViewHolder(ViewHolderBase viewHolder, int position)
	{
		final ItemBase aItem = getItem(position);
		viewHolder.update(aItem);
	}

	@Override
	public int getItemCount()
	{
		return aItems.size();
	}

	private ItemBase getItem(final int position)
	{
		if (aItems.size() > position)
		{
			return aItems.get(position);
		}
		else
		{
			return null;
		}
	}

	public static class ItemDecoration extends RecyclerView.ItemDecoration
	{
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
		{
			final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

			final float density = view.getResources().getDisplayMetrics().density;
			// 11 density-independent pixels, e.g. 22 px at density 2.
			final int dimenSmall = (int) (density * 11f);

			final SeasonsAndEpisodesRecyclerAdapter adapter = (SeasonsAndEpisodesRecyclerAdapter) parent.getAdapter();
			final int position = holder.getAdapterPosition();

			if (holder instanceof SeasonsAndEpisodesRecyclerAdapter.ViewHolderSeason)
			{
				if (adapter != null)
				{
					// put spacing between episode groups
					// for this, we need to know when the next view will be rendered as an episode...
					if (position == adapter.getItemCount() - 1 || adapter.getItemViewType(position + 1) == VIEW_TYPE_EPISODE)
					{
						// A header followed by its own episodes, or the last row, gets no gap; a
						// collapsed header followed by another header gets the gap.
						outRect.set(0, 0, 0, 0);
					}
					else
					{
						outRect.set(0, 0, 0, dimenSmall);
					}
				}
			}
			else if (holder instanceof SeasonsAndEpisodesRecyclerAdapter.ViewHolderEpisode)
			{
				// Episode rows get no gap by default; only the last episode before the next season
				// header gets one, and the last row of the list keeps zero.
				outRect.set(0, 0, 0, 0);

				// put spacing between episode groups
				// for this, we need to know when the next view will be rendered as a season...
				if (adapter != null)
				{
					if (position < adapter.getItemCount() - 1 && adapter.getItemViewType(position + 1) == VIEW_TYPE_SEASON)
					{
						outRect.set(0, 0, 0, dimenSmall);
					}
				}
			}
		}
	}
}
