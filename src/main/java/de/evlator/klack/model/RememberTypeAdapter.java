/*
 * Backs a list of remember choices for one broadcast, showing only the first aCount entries of
 * RememberType.values() and deciding that count from the current time and the broadcast's start
 * and end. setBroadcastId resets the cached times and runs updateData, which reloads the stored
 * remember type, fills the times from the broadcast cache or from a queued detail request,
 * recounts the rows and posts a delayed rerun of itself on the Handler. The first registered
 * DataSetObserver installs a watch-item observer and a main-looper Handler, and removing the last
 * one tears both down and drops any queued request. getView draws each row as a TextView with a
 * left icon and a label.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastDataNGAdapter;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;

import evlator.klack.phone.R;

public class RememberTypeAdapter extends BaseAdapter {

    private final Context aContext;
    private final int aItemLayout;

    /**
     * Every enum constant in declaration order; getCount exposes only the first aCount of them, so
     * positions index this array directly.
     */
    private final RememberType[] aItems;
    private WatchItemManager.WatchItemObserver aWatchItemObserver;

    /**
     * Last remember type read from WatchItemManager; updateData and the watch observer compare
     * against it to detect a change.
     */
    private RememberType aRememberType;

    /**
     * Number of rows exposed, recomputed by updateData; it is 1 while the end time is still
     * unknown.
     */
    private int aCount;

    /**
     * Broadcast start in epoch seconds, compared against seconds derived from currentTimeMillis; 0
     * means not loaded yet.
     */
    private int aRememberTime;

    /**
     * Broadcast end in epoch seconds; 0 means not loaded yet and makes updateData expose a single
     * row.
     */
    private int aRememberTimeEnd;

    /**
     * Long.MIN_VALUE means no broadcast has been set, and updateData then returns false without
     * touching anything.
     */
    private long aBroadcastId = Long.MIN_VALUE;

    /**
     * Detail request queued while the broadcast is missing from the fast cache; cleared once
     * answered, replaced or abandoned.
     */
    private BroadcastDataNG aTmpData;

    /**
     * Registered observer count; only the transitions from 0 to 1 and from 1 to 0 start or stop
     * the watch observer, handler and queued request.
     */
    private int aObserverCount;
    /**
     * Non-null only while at least one observer is registered, so no delayed reruns are posted
     * before then.
     */
    private Handler aHandler;

    public RememberTypeAdapter(Context pContext, int pItemLayout) {
        super();

        this.aItems = RememberType.values();

        this.aContext = pContext;
        this.aItemLayout = pItemLayout;
    }

    @Override
    public int getCount() {
        return this.aCount;
    }

    @Override
    public RememberType getItem(int pPosition) {
        return this.aItems[pPosition];
    }

    @Override
    public long getItemId(int pPosition) {
        return this.aItems[pPosition].ordinal();
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
        ViewHolder aViewHolder = null;

        if(pConvertView == null) {
            pConvertView= LayoutInflater.from(pParent.getContext()).inflate(this.aItemLayout, pParent, false);

            // Only layouts whose root is a TextView get a holder; any other view is returned
            // without text or icon.
            if(pConvertView instanceof TextView) {
                aViewHolder = new ViewHolder((TextView)pConvertView);

                pConvertView.setTag(aViewHolder);
            }
        } else {
            // Recycled views are assumed to carry the holder set above, or null for non-TextView
            // layouts.
            aViewHolder = (ViewHolder) pConvertView.getTag();
        }

        if(aViewHolder != null) {
            final RememberType aItem = getItem(pPosition);
            final String aName = aItem.toString();

            int aIcon = -1;

            // Remembering items get a notification icon
            if( aItem.remember()) {
                // Check if notification should be handled to this item
                if( aItem.alert()) {
                    aIcon = R.drawable.ic_remember_popup_notification;
                }else{
                    aIcon = R.drawable.ic_remember_popup_no_notification;
                }
            }else{
                // Special case: a single remaining item whose broadcast has already ended gets no icon
                if( (pPosition == 0) && (this.aCount == 1) ){
                    // The end time is in seconds, so it is widened to long before multiplying by
                    // 1000; an int product would overflow for present-day epoch values.
                    if( (this.aRememberTimeEnd != 0) && (((long)this.aRememberTimeEnd * 1000L) <= System.currentTimeMillis()) ){
                        aIcon = 0;
                    }else{
                        aIcon = R.drawable.ic_remember_popup_cancel;
                    }
                }else{
                    aIcon = R.drawable.ic_remember_popup_cancel;
                }
            }

            String aNameToSet = aName;

            // A lone remaining row after the broadcast has ended shows a fixed label instead of
            // the enum name, which overrides the icon chosen above.
            if( (pPosition == 0) && (this.aCount == 1) ){
                if( (this.aRememberTimeEnd != 0) && (((long)this.aRememberTimeEnd * 1000L) <= System.currentTimeMillis()) ){
                    aNameToSet = "Sendung vorbei";
                    aIcon = 0;
                }
            }

            // iconRes starts at 0, the value that means no drawable, so the compound drawable is
            // only reset when the wanted icon differs from the one already shown.
            if(aViewHolder.iconRes != aIcon) {
                final TextView aTextView = aViewHolder.textView;

                aViewHolder.iconRes= aIcon;

                aTextView.setCompoundDrawablesWithIntrinsicBounds(aIcon, 0, 0, 0);
            }

            // Text is only set when it actually differs from what the view already shows.
            if(TextUtils.isEmpty(aNameToSet)) {
                if(!TextUtils.isEmpty(aViewHolder.textView.getText())) {
                    aViewHolder.textView.setText(null);
                }
            } else if(!TextUtils.equals(aNameToSet, aViewHolder.textView.getText())) {
                aViewHolder.textView.setText(aNameToSet);
            }
        }

        return pConvertView;
    }

    /**
     * Posted on the Handler for the next alert time; when the recount changed anything it
     * refreshes the list.
     */
    final private Runnable aHandlerRunnable=
        new Runnable() {
            @Override
            public void run() {
                if(updateData()) {
                    notifyDataSetChanged();
                }
            }
        };

    private boolean updateData() {
        if(this.aHandler != null) {
            // Any earlier scheduled run is cancelled first, so at most one delayed rerun stays
            // pending.
            this.aHandler.removeCallbacks(aHandlerRunnable);
        }

        if(this.aBroadcastId == Long.MIN_VALUE) {
            return false;
        }

        // Current time in whole epoch seconds, the same unit as the start and end fields.
        final int aNow= (int)(System.currentTimeMillis() / 1000L);

        // Load current remember type
        final RememberType aRememberType = WatchItemManager.getRememberType(this.aContext, this.aBroadcastId, RememberType.DontRemember);
        boolean aChanged = false;

        if(this.aRememberType != aRememberType) {
            this.aRememberType = aRememberType;
            aChanged = true;
        }

        // Times are only fetched while either one is still 0; setBroadcastId zeroes both so they
        // reload for a new id.
        if( (this.aRememberTime == 0) || (this.aRememberTimeEnd == 0) ) {
            // Load time from cached broadcast
            final BroadcastNG aBroadcast = BroadcastFactoryNG.findBroadcastFast(this.aBroadcastId);

            if(aBroadcast == null) {
                // A detail request is only queued while someone observes the adapter, because
                // unregistering is what removes it again.
                if(this.aObserverCount > 0) {
                    // A request left over for a different broadcast id is removed before a new one
                    // is obtained.
                    if( (this.aTmpData == null) || (this.aTmpData.broadcastId != this.aBroadcastId) ) {
                        if(this.aTmpData != null) {
                            BroadcastFactoryNG.remove(this.aTmpData);

                            this.aTmpData = null;
                        }

                        // Obtain broadcast data item
                        final BroadcastDataNG aData = BroadcastDataNG.obtainDetails(this.aBroadcastId, 0, -1, false);
                        this.aTmpData = aData;
                        aData.addListener(
                            new BroadcastDataNGAdapter() {
                                @Override
                                public void onBroadcastDataUpdate(BroadcastDataNG pBroadcastData) {
                                    // Updates are ignored unless this data object is still the
                                    // current request, matches the current id and carries a
                                    // broadcast, so late answers for a replaced id are dropped.
                                    if( (RememberTypeAdapter.this.aTmpData == pBroadcastData) && (RememberTypeAdapter.this.aBroadcastId == pBroadcastData.broadcastId) && (pBroadcastData.broadcast != null) ) {
                                        RememberTypeAdapter.this.aRememberTime    = pBroadcastData.broadcast.time;
                                        RememberTypeAdapter.this.aRememberTimeEnd = pBroadcastData.broadcast.timeEnd;
                                        RememberTypeAdapter.this.aTmpData         = null;

                                        // Try update again
                                        if(updateData()) {
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        );

                        // Enqueue data
                        BroadcastFactoryNG.enqueue(aData);

                        // If the data reports done == 1 right after enqueuing, its times are taken
                        // immediately, and clearing aTmpData makes the listener ignore any later
                        // update for it.
                        if(aData.done == 1) {
                            this.aTmpData = null;

                            final BroadcastNG aBroadcastNG = aData.broadcast;

                            if(aBroadcastNG != null) {
                                this.aRememberTime    = aBroadcastNG.time;
                                this.aRememberTimeEnd = aBroadcastNG.timeEnd;
                            }
                        }
                    }
                }
            } else {
                // Cache hit: any queued request is no longer needed and is removed.
                if(this.aTmpData != null) {
                    BroadcastFactoryNG.remove(this.aTmpData);

                    this.aTmpData = null;
                }

                this.aRememberTime    = aBroadcast.time;
                this.aRememberTimeEnd = aBroadcast.timeEnd;
            }
        }

        int aCount  = 0;
        long aAlert = 0;

        // Without an end time only one row is exposed.
        if(this.aRememberTimeEnd == 0) {
            aCount= 1;
        } else {
            // Counts rows still usable now: a remembering type with minutes m counts while start
            // minus m*60 lies in the future, e.g. start = now+600 counts m=5 (now+300) but not
            // m=15 (now-300); negative minutes count while the broadcast has not started;
            // non-remembering types always count. aAlert keeps the value from the last counted
            // type.
            for(final RememberType aItem : RememberType.values()) {
                if(aItem.remember()) {
                    if(aItem.minutes() >= 0) {
                        if((this.aRememberTime - aItem.minutes() * 60) > aNow) {
                            aCount++;

                            aAlert = this.aRememberTime - aItem.minutes() * 60;
                        }
                    } else {
                        if(this.aRememberTime > aNow) {
                            aCount++;

                            aAlert= this.aRememberTime;
                        }
                    }
                } else {
                    aCount++;

                    aAlert= this.aRememberTimeEnd;
                }
            }
        }
        if(this.aCount != aCount) {
            this.aCount= aCount;
            aChanged = true;
        }
        // Reschedules at the alert second; an alert 300 s ahead posts with a 300000 ms delay, and
        // nothing is posted while the handler is null.
        if(aAlert > aNow) {
            if(this.aHandler!=null)
                this.aHandler.postDelayed(aHandlerRunnable, (aAlert - aNow) * 1000L);
        }
        return aChanged;
    }

    public long getBroadcastId() {
        return this.aBroadcastId;
    }

    /**
     * Only a changed id resets the times and recounts; setting the same id again does nothing.
     */
    public void setBroadcastId(long pBroadcastId) {
        if(this.aBroadcastId != pBroadcastId) {
            this.aBroadcastId = pBroadcastId;

            this.aRememberTime    = 0;
            this.aRememberTimeEnd = 0;

            if(updateData()) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver pObserver) {
        super.registerDataSetObserver(pObserver);

        // Post-increment, so this block runs only when the first observer arrives.
        if(this.aObserverCount++ == 0) {
            // Register watch item observer
            if(this.aWatchItemObserver == null) {
                // This observer only refreshes the remember type; the row count is left to
                // updateData.
                this.aWatchItemObserver = new WatchItemManager.WatchItemObserver() {
                    @Override
                    public void onWatchItemsChanged() {
                        // Load current remember type
                        final RememberType aRememberType = WatchItemManager.getRememberType(RememberTypeAdapter.this.aContext, RememberTypeAdapter.this.aBroadcastId, RememberType.DontRemember);

                        if(RememberTypeAdapter.this.aRememberType != aRememberType) {
                            RememberTypeAdapter.this.aRememberType = aRememberType;

                            notifyDataSetChanged();
                        }
                    }
                };
            }

            WatchItemManager.registerObserver(this.aWatchItemObserver);

            // Bound to the main looper, so the delayed reruns and their notifyDataSetChanged calls
            // run on the UI thread.
            this.aHandler= new Handler(this.aContext.getMainLooper());

            updateData();
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver pObserver) {
        super.unregisterDataSetObserver(pObserver);

        // Pre-decrement, so cleanup runs only when the last observer leaves.
        if(--this.aObserverCount == 0) {
            if(this.aWatchItemObserver != null) {
                WatchItemManager.unregisterObserver(this.aWatchItemObserver);

                this.aWatchItemObserver = null;
            }

            if(this.aTmpData != null) {
                BroadcastFactoryNG.remove(this.aTmpData);

                this.aTmpData = null;
            }

            if(this.aHandler != null) {
                this.aHandler.removeCallbacks(aHandlerRunnable);
                this.aHandler= null;
            }
        }
    }

    /**
     * Searches only the exposed rows, returning -1 for a type that exists but is not currently
     * shown.
     */
    public int getPosition(RememberType pRemember) {
        for(int i=0; i<this.aCount; i++) {
            if(this.aItems[i] == pRemember) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Caches the row's TextView and the icon resource last applied, so getView can skip redundant
     * drawable and text updates.
     */
    private static class ViewHolder {

        private final TextView textView;
        private int iconRes;

        ViewHolder(TextView pTextView) {
            this.textView = pTextView;
        }
    }
}
