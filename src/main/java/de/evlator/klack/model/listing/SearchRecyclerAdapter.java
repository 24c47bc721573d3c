/*
 * Adapts search results for a RecyclerView with broadcast rows and ad rows. The ad rows use
 * search-page ad settings built once in the constructor. Rows are shaded alternately by position,
 * and one separator decoration is kept from the first attach until the last detach. When results
 * arrive, the inner listener handles them only while they are still the current data. It moves the
 * leading run of streaming-channel rows to the end, resets the decoration, and then signals either
 * an empty list or a full data change.
 */
package de.evlator.klack.model.listing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.epg.model.listing.AbstractBroadcastSearchRecyclerAdapter;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.AdHelper;

import java.util.Arrays;

import evlator.klack.phone.R;

public class SearchRecyclerAdapter extends AbstractBroadcastSearchRecyclerAdapter {

    private final AdsExtraData sAdsExtraData;

    private SeparatorItemDecoration aDecoration;

    public SearchRecyclerAdapter() {
        super();

        // Ad settings use fixed search keywords, the adapter's simple class name as page
        // identifier, and getAdViewFlags as view type; they are built once and kept in a final
        // field.
        AdsExtraData.Companion.Settings companion = AdHelper.getAdsExtraDataSettings();
        companion.setKeywordsDefault(Arrays.asList("page", "search"));
        companion.setPageIdentifier(getClass().getSimpleName());
        companion.setViewType(getAdViewFlags());

        sAdsExtraData = new AdsExtraData(companion);
    }

    @Override
    protected AdsExtraData getAdsExtraData() {
        return sAdsExtraData;
    }

    @Override
    protected int scrollPositionOffset(int pAdapterPosition) {
        final SeparatorItemDecoration deco = aDecoration;
        // Falls back to 0 while no decoration is attached; the field is read into a local once.
        return deco == null ? 0 : deco.scrollPositionOffset(this, pAdapterPosition);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView pRecyclerView) {
        super.onAttachedToRecyclerView(pRecyclerView);

        final Context ctx = pRecyclerView.getContext();

        // Like the other adapter, one decoration is shared by later attaches until
        // onDetachedFromRecyclerViewLast clears it.
        if(aDecoration == null) {
            aDecoration = new SeparatorItemDecoration(ctx, true, true);
        }

        pRecyclerView.addItemDecoration(aDecoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView pRecyclerView) {
        pRecyclerView.removeItemDecoration(aDecoration);

        super.onDetachedFromRecyclerView(pRecyclerView);
    }

    @Override
    protected void onDetachedFromRecyclerViewLast(RecyclerView pRecyclerView) {
        aDecoration = null;

        super.onDetachedFromRecyclerViewLast(pRecyclerView);
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
        // Type 0 builds a broadcast row, any positive type an ad row, and a negative type yields
        // null.
        if(pViewType == 0) {
            final SingleBroadcastViewHolder vh = new SingleBroadcastViewHolder(LayoutInflater.from(pParent.getContext())
                    .inflate(R.layout.bc_list_row_single, pParent, false));

            vh.setAfterItemEnabled(false);

            return vh;
        } else if(pViewType >= 1) {
            final AdViewHolder viewHolder = createAdViewHolder(pParent);
            // Ad rows share the row background, so the level alternation in onBindViewHolder
            // covers them as well.
            viewHolder.itemView.setBackgroundResource(evlator.klack.base.R.drawable.bc_list_row);
            return viewHolder;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(AbstractViewHolder pHolder, int pPosition) {
        final Drawable drawable = pHolder.itemView.getBackground();

        if(drawable != null) {
            // Level 0 marks even positions and level 1 odd ones; views without a background are
            // skipped.
            drawable.setLevel(isEvenPosition(pPosition) ? 0 : 1);
        }

        super.onBindViewHolder(pHolder, pPosition);
    }

    @Override
    protected BroadcastDataListener getBroadcastListenerImplementation() {
        return new MyBroadcastDataListener();
    }

    /**
     * Rotates the leading run of streaming-channel rows to the end. Streaming rows that come after
     * the first non-streaming row stay where they are.
     */
    private void sortStreamChannelsToEnd(BroadcastDataNG pData) {
        if(pData.rowChannelIds == null || pData.rowChannelIds.length <= 0) {
            return;
        }

        // count ends as the index of the last streaming row in the leading run. It stays -1 when
        // the first row is not streaming, and then nothing moves.
        int count = -1;
        for (int channelType : pData.rowChannelIds) {
            if (AbstractSession.isStreamingChannel(channelType)) {
                count++;
            } else break;
        }

        if(count < 0) {
            return;
        }

        int[] ncrows = new int[pData.rowChannelIds.length];
        // Example: ids S1,S2,X,Y give count 1; X,Y are copied to the front and S1,S2 after them,
        // giving X,Y,S1,S2.
        System.arraycopy(pData.rowChannelIds, count + 1, ncrows, 0, pData.rowChannelIds.length - count - 1);
        System.arraycopy(pData.rowChannelIds, 0, ncrows, pData.rowChannelIds.length - count - 1, count + 1);
        pData.rowChannelIds = ncrows;

        // Each other per-row array is rotated the same way, but only when it is non-null and as
        // long as rowChannelIds.
        if(pData.inChannelIds != null && pData.inChannelIds.length == pData.rowChannelIds.length) {
            int[] incrows = new int[pData.inChannelIds.length];
            System.arraycopy(pData.inChannelIds, count + 1, incrows, 0, pData.inChannelIds.length - count - 1);
            System.arraycopy(pData.inChannelIds, 0, incrows, pData.inChannelIds.length - count - 1, count + 1);
            pData.inChannelIds = incrows;
        }

        if(pData.rows != null && pData.rows.length == pData.rowChannelIds.length) {
            BroadcastChannelNG[] nrows = new BroadcastChannelNG[pData.rows.length];
            System.arraycopy(pData.rows, count + 1, nrows, 0, pData.rows.length - count - 1);
            System.arraycopy(pData.rows, 0, nrows, pData.rows.length - count - 1, count + 1);
            pData.rows = nrows;
        }

        if(pData.rowPositions != null && pData.rowPositions.length == pData.rowChannelIds.length) {
            int[] nprows = new int[pData.rowPositions.length];
            System.arraycopy(pData.rowPositions, count + 1, nprows, 0, pData.rowPositions.length - count - 1);
            System.arraycopy(pData.rowPositions, 0, nprows, pData.rowPositions.length - count - 1, count + 1);
            pData.rowPositions = nprows;
        }

        if(pData.days != null && pData.days.length == pData.rowChannelIds.length) {
            int[] ndays = new int[pData.days.length];
            System.arraycopy(pData.days, count + 1, ndays, 0, pData.days.length - count - 1);
            System.arraycopy(pData.days, 0, ndays, pData.days.length - count - 1, count + 1);
            pData.days = ndays;
        }

        if(pData.times != null && pData.times.length == pData.rowChannelIds.length) {
            int[] ntimes = new int[pData.times.length];
            System.arraycopy(pData.times, count + 1, ntimes, 0, pData.times.length - count - 1);
            System.arraycopy(pData.times, 0, ntimes, pData.times.length - count - 1, count + 1);
            pData.times = ntimes;
        }

        if(pData.broadcastIds != null && pData.broadcastIds.length == pData.rowChannelIds.length) {
            long[] nbcs = new long[pData.broadcastIds.length];
            System.arraycopy(pData.broadcastIds, count + 1, nbcs, 0, pData.broadcastIds.length - count - 1);
            System.arraycopy(pData.broadcastIds, 0, nbcs, pData.broadcastIds.length - count - 1, count + 1);
            pData.broadcastIds = nbcs;
        }
    }

    @Override
    protected int getAdViewFlags() {
        // The same value is also handed to the ad settings as view type in the constructor.
        return 131074;
    }

    private class MyBroadcastDataListener extends AbstractBroadcastSearchRecyclerAdapter.BroadcastDataListener {

        @Override
        public void onBroadcastDataDone(BroadcastDataNG pData) {
            // Stale results are dropped. Sorting happens before the decorations are cleared and
            // the adapter is notified.
            if(aData == pData) {
                if(pData != null) {
                    sortStreamChannelsToEnd(pData);
                }
                clearItemDecorations();
                if(aDecoration != null) {
                    aDecoration.clearTimes();
                }
                // Null data or a zero rowCount switches to the empty state instead of a data-set
                // change.
                if(pData == null || pData.rowCount == 0) {
                    notifyEmptyChanged(true);
                } else {
                    notifyDataSetChanged();
                }
            }
        }
    }
}
