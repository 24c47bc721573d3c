/*
 * Adapter for a program listing whose broadcast rows each hold a ListingBroadcastRowView showing
 * several broadcasts, mixed with ad rows. All row views created by one adapter share a single
 * Recycler. It is created with the first such row and cleared on the last detach, together with
 * the separator decoration. Binding sets a background level by position before the base class
 * binds the data: for broadcast rows the level goes to the row view, and for ad rows to the item
 * background. Ad targeting data is built once with fixed keywords.
 */
package de.evlator.klack.model.listing;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.model.OnIndexChangedListener;
import de.evlator.epg.model.OnTimeChangedListener;
import de.evlator.epg.model.listing.AbstractBroadcastProgramRecyclerAdapter;
import de.evlator.epg.widget.AbstractListingBroadcastRowView;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.ui.ListingBroadcastRowView;
import de.evlator.util.AdHelper;

import java.util.Arrays;

import evlator.klack.phone.R;

public class ProgramRecyclerAdapter extends AbstractBroadcastProgramRecyclerAdapter {

    private SeparatorItemDecoration aDecoration;
    /**
     * Shared by every row view this adapter creates; it is null until the first broadcast row with
     * a row view is created, and null again after the last detach.
     */
    private AbstractListingBroadcastRowView.Recycler aRecycler;
    private final AdsExtraData sAdsExtraData;

    public ProgramRecyclerAdapter() {
        final AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
        settings.setKeywordsDefault(Arrays.asList("page", "program"));
        settings.setPageIdentifier(getClass().getSimpleName());
        settings.setViewType(getAdViewFlags());

        sAdsExtraData = new AdsExtraData(settings);
    }

    @Override
    protected AdsExtraData getAdsExtraData() {
        return sAdsExtraData;
    }

    @NonNull
    @Override
    public AbstractViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            final MultiBroadcastViewHolder vh = new MultiBroadcastViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_list_row_multi, parent, false));
            // A layout without a ListingBroadcastRowView leaves rowView null, and then no Recycler
            // is created or set.
            if (vh.rowView != null) {
                if (aRecycler == null) {
                    aRecycler = new AbstractListingBroadcastRowView.Recycler();
                }
                vh.rowView.setRecycler(aRecycler);
            }

            return vh;
        } else if (viewType >= 1) {
            final AdViewHolder vh = createAdViewHolder(parent);
            vh.itemView.setBackgroundResource(evlator.klack.base.R.drawable.bc_list_row);

            return vh;
        }
        throw new IllegalStateException("Missing viewHolder implementation");
    }

    @Override
    public void onBindViewHolder(final @NonNull AbstractViewHolder holder, final int position) {

        // Broadcast rows pass the level to their row view, and other holders set it on the item
        // background. The level is 0 where isEvenPosition is true and 1 otherwise.
        if (holder instanceof MultiBroadcastViewHolder) {
            ((MultiBroadcastViewHolder) holder).setLevel(isEvenPosition(position) ? 0 : 1);
        } else {
            final Drawable background = holder.itemView.getBackground();
            if (background != null) {
                background.setLevel(isEvenPosition(position) ? 0 : 1);
            }
        }

        super.onBindViewHolder(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (aDecoration == null) {
            aDecoration = new SeparatorItemDecoration(recyclerView.getContext(), false, false);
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
        if (aRecycler != null) {
            // The Recycler is cleared before the reference is dropped, and the next broadcast row
            // created builds a new one.
            aRecycler.clear();
        }
        aRecycler = null;
        super.onDetachedFromRecyclerViewLast(recyclerView);
    }

    @Override
    protected int getAdViewFlags() {
        return 131073;
    }

    /**
     * View holder for a multi-broadcast row; every call forwards to the row view and does nothing
     * when the layout has none.
     */
    static class MultiBroadcastViewHolder extends AbstractProgramViewHolder {

        private final ListingBroadcastRowView rowView;

        MultiBroadcastViewHolder(final View itemView) {
            super(itemView);
            final View view = itemView.findViewById(R.id.bc_list_row);
            // Any other view, or a missing id, leaves rowView null.
            if (view instanceof ListingBroadcastRowView) {
                rowView = (ListingBroadcastRowView) view;
            } else {
                rowView = null;
            }
        }

        @Override
        protected void update(int selection, int timeState, IBroadcastProvider broadcastProvider) {
            if (rowView != null) {
                // Forwards the selection, time state and provider unchanged to the row view.
                rowView.update(selection, timeState, broadcastProvider);
            }
        }

        @Override
        protected void update(int selectHour, int selectMinute, int selectIndex, IBroadcastProvider broadcastProvider) {
            if (rowView != null) {
                // This overload takes a selected hour, minute and index instead of a single
                // selection value.
                rowView.update(selectHour, selectMinute, selectIndex, broadcastProvider);
            }
        }

        @Override
        protected void update() {
            if (rowView != null) {
                rowView.update();
            }
        }

        void setLevel(final int level) {
            if (rowView != null) {
                // Sets the background level on the row view rather than on itemView.
                rowView.setBackgroundLevel(level);
            }
        }

        @Override
        protected void setOnBroadcastClickListener(OnBroadcastClickListener broadcastClickListener) {
            if (rowView != null) {
                // Listeners are attached to the row view, so clicks and time or index changes are
                // reported from inside the row, not from itemView.
                rowView.setOnBroadcastClickListener(broadcastClickListener);
            }
        }

        @Override
        protected void setOnTimeChangedListener(OnTimeChangedListener timeChangedListener) {
            if (rowView != null) {
                rowView.setOnTimeChangedListener(timeChangedListener);
            }
        }

        @Override
        protected void setOnIndexChangedListener(OnIndexChangedListener indexChangedListener) {
            if (rowView != null) {
                rowView.setOnIndexChangedListener(indexChangedListener);
            }
        }
    }
}
