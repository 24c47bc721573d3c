/*
 * Adapter for a channel listing that mixes single-broadcast rows with ad rows. It stripes each
 * row's background by position and draws separators through a decoration it owns. Ad targeting
 * data is built once in the constructor with fixed keywords, and the same object is returned for
 * every request. The decoration is created on the first attach, reused for later attaches and
 * dropped only in onDetachedFromRecyclerViewLast, so attach and detach calls must be paired.
 */
package de.evlator.klack.model.listing;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.epg.model.listing.AbstractBroadcastChannelRecyclerAdapter;
import de.evlator.util.AdHelper;

import java.util.Arrays;

import evlator.klack.phone.R;

public class ChannelRecyclerAdapter extends AbstractBroadcastChannelRecyclerAdapter {

    private SeparatorItemDecoration aDecoration;
    /**
     * Built once per adapter and returned as is by getAdsExtraData.
     */
    private final AdsExtraData sAdsExtraData;

    public ChannelRecyclerAdapter() {
        final AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
        settings.setKeywordsDefault(Arrays.asList("page", "program"));
        settings.setPageIdentifier(getClass().getSimpleName());
        // getAdViewFlags returns a constant, so calling it from the constructor gives the same
        // value as any later call.
        settings.setViewType(getAdViewFlags());

        sAdsExtraData = new AdsExtraData(settings);
    }

    @Override
    protected AdsExtraData getAdsExtraData() {
        return sAdsExtraData;
    }

    @Override
    protected int scrollPositionOffset(final int position) {
        // There is no decoration before the first attach or after the last detach, so the offset
        // is 0 then.
        return aDecoration == null ? 0 : aDecoration.scrollPositionOffset(this, position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (aDecoration == null) {
            aDecoration = new SeparatorItemDecoration(recyclerView.getContext(), true, false);
        }
        recyclerView.addItemDecoration(aDecoration);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(aDecoration);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    protected void onDetachedFromRecyclerViewLast(@NonNull final RecyclerView recyclerView) {
        aDecoration = null;
        super.onDetachedFromRecyclerViewLast(recyclerView);
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Type 0 is a broadcast row, any type of 1 or more is an ad row, and a negative type gets
        // no holder.
        if (viewType == 0) {
            final SingleBroadcastViewHolder vh = new SingleBroadcastViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_list_row_single, parent, false));
            vh.setAfterItemEnabled(false);

            return vh;
        } else if (viewType >= 1) {
            final AdViewHolder vh = createAdViewHolder(parent);
            vh.itemView.setBackgroundResource(evlator.klack.base.R.drawable.bc_list_row);

            return vh;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final @NonNull AbstractViewHolder holder, final int position) {
        final Drawable background = holder.itemView.getBackground();
        if (background != null) {
            // Level is 0 where isEvenPosition is true and 1 otherwise, so a level-aware background
            // alternates between neighbouring rows.
            background.setLevel(isEvenPosition(position) ? 0 : 1);
        }

        super.onBindViewHolder(holder, position);
    }

    @Override
    protected int getAdViewFlags() {
        return 131073;
    }
}
