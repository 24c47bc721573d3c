/*
 * Adapter for a streaming channel listing with broadcast rows (view type 0) and ad rows (types 1
 * and up). It builds its ad settings once per instance, attaches a separator decoration without
 * date headers to each RecyclerView it joins and removes it on detach. The decoration is created
 * lazily on first attach and cleared only on the last detach, so attaching again reuses the same
 * instance. Row backgrounds alternate by drawable level according to position parity.
 */
package de.evlator.klack.model.listing;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.epg.model.listing.AbstractBroadcastStreamingChannelRecyclerAdapter;
import de.evlator.util.AdHelper;

import java.util.Arrays;

import evlator.klack.phone.R;

public class StreamingChannelRecyclerAdapter extends AbstractBroadcastStreamingChannelRecyclerAdapter
{
	private final AdsExtraData adsExtraData;
	private SeparatorItemDecoration decoration;

	{
		// Runs before any constructor body of this class, so adsExtraData is set before
		// getAdsExtraData can be called from this class's code.
		AdsExtraData.Companion.Settings adsExtraDataSettings = AdHelper.getAdsExtraDataSettings();
		adsExtraDataSettings.setKeywordsDefault(Arrays.asList("page", "program"));
		adsExtraDataSettings.setPageIdentifier(getClass().getSimpleName());
		adsExtraDataSettings.setViewType(getAdViewFlags());
		adsExtraData = new AdsExtraData(adsExtraDataSettings);
	}

	@NonNull
	@Override
	protected AdsExtraData getAdsExtraData()
	{
		return adsExtraData;
	}

	@Override
	protected int scrollPositionOffset(int position)
	{
		// Before the first attach, and after the last detach, scroll targets are not shifted.
		if (decoration == null) return 0;
		return decoration.scrollPositionOffset(this, position);
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);

		// Headers are off here, so the decoration draws only separators and its scroll offset is
		// always 0.
		if (decoration == null) decoration = new SeparatorItemDecoration(recyclerView.getContext(), false, false);
		recyclerView.addItemDecoration(decoration);
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView)
	{
		recyclerView.removeItemDecoration(decoration);
		super.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	protected void onDetachedFromRecyclerViewLast(@NonNull RecyclerView recyclerView)
	{
		decoration = null;
		super.onDetachedFromRecyclerViewLast(recyclerView);
	}

	@NonNull
	@Override
	public AbstractViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == 0)
		{
			return new SingleBroadcastViewHolder(
					LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_list_row_single, parent, false));
		}
		else if (viewType >= 1)
		{
			final AdViewHolder viewHolder = createAdViewHolder(parent);
			// Ad rows get the same level-list background as broadcast rows, so onBindViewHolder
			// can alternate it.
			viewHolder.itemView.setBackgroundResource(evlator.klack.base.R.drawable.bc_list_row);
			return viewHolder;
		}
		// Reached only for negative view types.
		throw new IllegalStateException("Missing ViewHolder");
	}

	@Override
	public void onBindViewHolder(@NonNull AbstractViewHolder holder, int position)
	{
		final Drawable background = holder.itemView.getBackground();
		// Even positions use level 0 and odd ones level 1; this is set before the base class binds
		// the row.
		if (background != null) background.setLevel(isEvenPosition(position) ? 0 : 1);
		super.onBindViewHolder(holder, position);
	}

	@Override
	protected int getAdViewFlags()
	{
		return 131073;
	}

}
