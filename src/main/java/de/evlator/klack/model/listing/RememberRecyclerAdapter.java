/*
 * Adapts the list of remembered broadcasts for a RecyclerView. It builds broadcast rows and ad
 * rows, shades them alternately by position, and keeps one separator decoration from the first
 * attach until the last detach. When data arrives, the inner listener acts only if that data is
 * still the adapter's current data. It then moves streaming rows outside the flatrate, and after
 * them rows lacking stream data, to the end. It reports stream placeholders to the
 * missing-broadcasts listener and calls update. Each reorder rewrites every per-row array
 * together, so index n means the same row in all of them.
 */
package de.evlator.klack.model.listing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.epg.model.IOnMissingBroadcastsListener;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.epg.model.listing.AbstractBroadcastRememberRecyclerAdapter;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;

import java.util.ArrayList;
import java.util.List;

import evlator.klack.phone.R;

public class RememberRecyclerAdapter extends AbstractBroadcastRememberRecyclerAdapter {

    private final AdsExtraData sAdsExtraData = null;

    private SeparatorItemDecoration aDecoration;

    /**
     * Receives the stream placeholders found in new data; while it is null, nothing is reported.
     */
    private IOnMissingBroadcastsListener aOnMissingBroadcastsListener;

    public void setOnMissingBroadcastsListener(IOnMissingBroadcastsListener pListener) {
        aOnMissingBroadcastsListener = pListener;
    }

    @Override
    protected AdsExtraData getAdsExtraData() {
        return sAdsExtraData;
    }

    @Override
    protected int scrollPositionOffset(int pAdapterPosition) {
        // Reads the field once into a local and yields 0 whenever no decoration exists, e.g.
        // before the first attach or after the last detach.
        final SeparatorItemDecoration deco = aDecoration;
        return deco == null ? 0 : deco.scrollPositionOffset(this, pAdapterPosition);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView pRecyclerView) {
        super.onAttachedToRecyclerView(pRecyclerView);

        final Context ctx = pRecyclerView.getContext();

        // The decoration is reused across attaches and built only with the context of the
        // RecyclerView that first needs it.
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
        // Dropping the decoration here makes the next attach build a new one from that view's
        // context.
        aDecoration = null;

        super.onDetachedFromRecyclerViewLast(pRecyclerView);
    }

    @Override
    public AbstractViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
        // View type 0 is a broadcast row, any positive type is an ad row, and a negative type
        // throws.
        if(pViewType == 0) {
            final SingleBroadcastViewHolder viewHolder = new SingleBroadcastViewHolder(LayoutInflater.from
                    (pParent.getContext()).inflate(R.layout.bc_list_row_single, pParent, false));

            viewHolder.setWatchItemHighlightEnabled(false);

            return viewHolder;
        } else if(pViewType >= 1) {
            final AdViewHolder viewHolder = createAdViewHolder(pParent);

            // Ad rows get the same background as broadcast rows, so the level set in
            // onBindViewHolder alternates them too.
            viewHolder.itemView.setBackgroundResource(evlator.klack.base.R.drawable.bc_list_row);

            return viewHolder;
        }

        throw new IllegalStateException("Missing ViewHolder Implementation");
    }

    @Override
    public void onBindViewHolder(AbstractViewHolder pHolder, int pPosition) {
        final Drawable drawable = pHolder.itemView.getBackground();

        // Even positions get drawable level 0 and odd positions level 1; holders without a
        // background are left alone.
        if(drawable != null) {
            drawable.setLevel(isEvenPosition(pPosition) ? 0 : 1);
        }

        super.onBindViewHolder(pHolder, pPosition);
    }

    @Override
    protected AbstractBroadcastRememberRecyclerAdapter.BroadcastDataListener getBroadcastDataListenerImpl() {
        return new EmptyStreamHandlerBroadcastDataListener();
    }

    /**
     * Looks only at the first broadcast of each row, skipping null or empty rows. It collects
     * every first broadcast that is a stream placeholder.
     */
    private void checkForMissingStreamData(BroadcastDataNG pData) {
        final List<ShortBroadcastInfo> missing = new ArrayList<>();
        if(pData.rows != null && pData.rows.length > 0) {
            for (BroadcastChannelNG row : pData.rows) {
                if (row == null || row.broadcasts == null || row.broadcasts.length <= 0) {
                    continue;
                }

                if (row.broadcasts[0] == null) {
                    continue;
                }

                if (row.broadcasts[0].isStreamPlaceHolder()) {
                    missing.add(ShortBroadcastInfo.buildFrom(row.broadcasts[0].id, row.broadcasts[0].channelId, true));
                }
            }
        }
        // The listener gets one call holding all placeholders, and only when at least one was
        // found and a listener is set.
        if(missing.size() > 0) {
            if(aOnMissingBroadcastsListener != null) {
                aOnMissingBroadcastsListener.onMissingBroadcasts(missing.toArray(ShortBroadcastInfo.EMPTY));
            }
        }
    }

    private BroadcastNG getBroadcastFromRow(BroadcastDataNG pData, int pRow) {
        // Yields the row's first broadcast, or null when the rows array is missing, too short, or
        // holds a null or empty row at that index.
        if(pData.rows != null && pData.rows.length > pRow && pData.rows[pRow] != null && pData.rows[pRow].broadcasts != null && pData.rows[pRow].broadcasts.length > 0) {
            return pData.rows[pRow].broadcasts[0];
        }
        return null;
    }

    private Channel getChannelFromRow(BroadcastDataNG pData, int pRow) {
        // Looks the channel up through the session by the row's channel id, or yields null when
        // there is no id for that row.
        if(pData.rowChannelIds != null && pData.rowChannelIds.length > pRow) {
            return AbstractSession.getChannelById(pData.rowChannelIds[pRow]);
        }
        return null;
    }

    private void sortNotInFlatrateToEnd(BroadcastDataNG pData) {
        sortToEndByType(pData, 1);
    }

    private void sortMissingDataToEnd(BroadcastDataNG pData) {
        sortToEndByType(pData, 2);
    }

    /**
     * Moves every row matching pType to the end and keeps the relative order of the moved rows.
     * Type 1 means stream broadcasts outside the flatrate; type 2 means streaming rows that lack
     * data. The per-row arrays must be at least as long as rows.
     */
    private void sortToEndByType(BroadcastDataNG pData, int pType) {
        if(pData.rowChannelIds == null || pData.rowChannelIds.length <= 0) {
            return;
        }

        // Indices are collected in ascending order, which the shifting below relies on.
        final List<Integer> broadcasts = new ArrayList<>();
        for(int n = 0; n < pData.rows.length; n++) {
            final BroadcastNG bci = getBroadcastFromRow(pData, n);
            final Channel ch = getChannelFromRow(pData, n);

            switch(pType) {
                case 1:
                    if(bci != null && bci.isStreamBroadcast() && !bci.isStreamInFlatrate()) {
                        broadcasts.add(n);
                    }
                    break;
                case 2:
                    // only stream broadcasts
                    if (    (bci == null && ch != null && ch.isStreaming) ||
                            (bci != null && bci.isStreamBroadcast() && bci.isStreamPlaceHolder())
                        ) {
                        broadcasts.add(n);
                    }
                    break;
                default:
                    // Any other type returns before anything is moved.
                    return;
            }
        }

        if(broadcasts.size() == 0) {
            return;
        }

        int count = 0;
        while(broadcasts.size() > 0) {
            // Each move shifts later rows down by one, so count, which drops by one per move,
            // corrects the stored index. Example: rows A,B,C,D with indices 1 and 2 first give
            // A,C,D,B, then n = 2 - 1 = 1 gives A,D,B,C.
            final int n = broadcasts.get(0) + count;
            // Copies the rows before n, shifts the rows after n down by one, and puts row n last.
            // The same three steps repeat for each parallel array below.
            BroadcastChannelNG[] nrows = new BroadcastChannelNG[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.rows, 0, nrows, 0, n);
            }

            if(n < nrows.length - 1) {
                System.arraycopy(pData.rows, n + 1, nrows, n, nrows.length - n - 1);
            }

            nrows[nrows.length - 1] = pData.rows[n];
            pData.rows = nrows;

            int[] ncrows = new int[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.rowChannelIds, 0, ncrows, 0, n);
            }

            if(n < ncrows.length - 1) {
                System.arraycopy(pData.rowChannelIds, n + 1, ncrows, n, ncrows.length - n - 1);
            }

            ncrows[ncrows.length - 1] = pData.rowChannelIds[n];
            pData.rowChannelIds = ncrows;

            int[] incrows = new int[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.inChannelIds, 0, incrows, 0, n);
            }

            if(n < incrows.length - 1) {
                System.arraycopy(pData.inChannelIds, n + 1, incrows, n, incrows.length - n - 1);
            }

            incrows[incrows.length - 1] = pData.inChannelIds[n];
            pData.inChannelIds = incrows;

            int[] nprows = new int[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.rowPositions, 0, nprows, 0, n);
            }

            if(n < nprows.length - 1) {
                System.arraycopy(pData.rowPositions, n + 1, nprows, n, nprows.length - n - 1);
            }

            nprows[nprows.length - 1] = pData.rowPositions[n];
            pData.rowPositions = nprows;

            int[] ndays = new int[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.days, 0, ndays, 0, n);
            }

            if(n < ndays.length - 1) {
                System.arraycopy(pData.days, n + 1, ndays, n, ndays.length - n - 1);
            }

            ndays[ndays.length - 1] = pData.days[n];
            pData.days = ndays;

            int[] ntimes = new int[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.times, 0, ntimes, 0, n);
            }

            if(n < ntimes.length - 1) {
                System.arraycopy(pData.times, n + 1, ntimes, n, ntimes.length - n - 1);
            }

            ntimes[ntimes.length - 1] = pData.times[n];
            pData.times = ntimes;

            long[] nbcs = new long[pData.rows.length];
            if(n > 0) {
                System.arraycopy(pData.broadcastIds, 0, nbcs, 0, n);
            }

            if(n < nbcs.length - 1) {
                System.arraycopy(pData.broadcastIds, n + 1, nbcs, n, nbcs.length - n - 1);
            }

            nbcs[nbcs.length - 1] = pData.broadcastIds[n];
            pData.broadcastIds = nbcs;

            // remove(Object) with the boxed value drops the first equal entry, which is the head
            // just processed.
            broadcasts.remove(broadcasts.get(0));
            count--;
        }
    }

    @Override
    protected int getAdViewFlags() {
        return 0;
    }

    private class EmptyStreamHandlerBroadcastDataListener extends AbstractBroadcastRememberRecyclerAdapter.BroadcastDataListener {

        @Override
        public void onBroadcastDataDone(BroadcastDataNG pData) {
            // Results for data that is no longer current are ignored.
            if(aData == pData) {
                clearItemDecorations();
                if(aDecoration != null) {
                    aDecoration.clearTimes();
                }
                if(pData != null) {
                    // The missing-data pass runs second, so rows that match both passes end up in
                    // the final group at the very end.
                    sortNotInFlatrateToEnd(pData);
                    sortMissingDataToEnd(pData);
                    checkForMissingStreamData(pData);
                }
                update();
            }
        }
    }
}
