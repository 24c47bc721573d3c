/*
 * Backs a list of broadcast detail pages. Each row is an AbstractDetailHolder that wraps an
 * inflated layout, keeps one ShortBroadcastInfo and loads the full broadcast for it through
 * BroadcastDataNG and BroadcastFactoryNG. getView and onViewRecycled drive the holder through
 * update(), which swaps the data object when the item changes and enqueues loading. The data
 * object's listener callbacks then call the subclass's refresh() and toggle a progress view.
 * Window attach and detach release and re-obtain the data, so a detached holder keeps only its
 * item. Subclasses supply the layout id and getDetailHolder, which both creates holders and finds
 * the holder for an existing view.
 */
package de.evlator.klack.model;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import de.gong.base.R;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.ui.OnViewRecycledAdapterExpansion;

import java.util.Arrays;

public abstract class AbstractDetailsAdapter extends BaseAdapter
        implements OnViewRecycledAdapterExpansion {
    private int aLayoutResId;
    /**
     * Stored as given, not copied. Entries may be null; the id lookups skip them and report -1 or
     * null.
     */
    private ShortBroadcastInfo[] mItems;
    protected ILoadingListener aLoadingListener;

    protected AbstractDetailsAdapter(
            final int pLayoutResId,
            final ShortBroadcastInfo... pItems) {

        aLayoutResId = pLayoutResId;
        mItems = pItems;
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public ShortBroadcastInfo getItem(final int pPosition) {
        // Out-of-range positions give null, which update() treats as no item, so it releases any
        // loaded data.
        return (pPosition >= 0) && (pPosition < mItems.length)
                ? mItems[pPosition]
                : null;
    }

    @SuppressWarnings("WeakerAccess")
    public ShortBroadcastInfo getItemById(final long pId) {
        for (ShortBroadcastInfo item : mItems) {
            if ((item != null) && (item.broadcastId == pId))
                return item;
        }

        return null;
    }

    @Override
    public long getItemId(final int pPosition) {
        // -1 marks both an out-of-range position and a null entry, because the broadcast id serves
        // as the row id.
        if ((pPosition < 0) || (pPosition >= mItems.length))
            return -1;

        final ShortBroadcastInfo item = mItems[pPosition];
        return item != null ? item.broadcastId : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setItems(final ShortBroadcastInfo... pItems) {
        // Arrays.equals compares element by element with equals. An equal array is therefore not
        // stored, the old instance is kept, and no rebind is triggered.
        if (!Arrays.equals(pItems, mItems)) {
            mItems = pItems;
            notifyDataSetChanged();
        }
    }

    public void setLoadingListener(ILoadingListener pLoadingListener) {
        aLoadingListener = pLoadingListener;
    }

    @Override
    public View getView(final int pPosition, final View pViewIn, final ViewGroup pViewGroup) {
        if (pViewIn == null) {
            // For a fresh row, the inflated layout is wrapped in a newly created holder. update()
            // returns that holder, so the holder itself, not the inflated layout, becomes the row
            // view handed back to the list.
            return getDetailHolder(LayoutInflater.from(pViewGroup.getContext()).inflate(aLayoutResId, pViewGroup, false), true).update(getItem(pPosition));

        } else {
            // A recycled view is the holder returned earlier, so getDetailHolder with pCreate
            // false resolves it without creating a new one, and the same view is returned.
            final AbstractDetailHolder vh = getDetailHolder(pViewIn, false);
            vh.update(getItem(pPosition));
            return pViewIn;
        }
    }

    @Override
    public void onViewRecycled(final View pViewRecycled) {
        // Binding null makes update() drop the holder's listener and data, so a recycled row stops
        // being tied to its old broadcast.
        final AbstractDetailHolder vh = getDetailHolder(pViewRecycled, false);
        if (vh != null) {
            vh.update(null);
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onTop(final int pLength, final View pViewTop) {
    }

    @SuppressWarnings("UnusedParameters")
    public void onOut(final int pLength, final View pViewOut) {
    }

    public void pause(final AdapterView<?> pAdapterView) {
        // Walks the visible children from last to first and pauses each one that resolves to a
        // holder. Other children resolve to null and are skipped.
        for (int i = pAdapterView.getChildCount() - 1; i >= 0; --i) {
            //noinspection WrongConstant
            final AbstractDetailHolder detailHolder = getDetailHolder(pAdapterView.getChildAt(i), false);
            if (detailHolder != null)
                detailHolder.pause();
        }
    }

    public boolean onBackPressed(final AdapterView<?> pAdapterView) {
        // Stops at the first child, counting from the end, whose holder consumes the back press.
        // Returns false if none does.
        for (int i = pAdapterView.getChildCount() - 1; i >= 0; --i) {
            //noinspection WrongConstant
            final AbstractDetailHolder detailHolder = getDetailHolder(pAdapterView.getChildAt(i), false);
            if ((detailHolder != null) && detailHolder.onBackPressed())
                return true;
        }

        return false;
    }

    /**
     * Called with pCreate true to wrap a freshly inflated view in a new holder. Called with
     * pCreate false to find the holder of an existing child, where null means the view is not a
     * holder.
     */
    public abstract AbstractDetailHolder getDetailHolder(final View pViewIn, final boolean pCreate);

    @SuppressWarnings("UnusedParameters")
    public interface ILoadingListener {
        void onLoadingDone(AbstractDetailHolder pDetailHolder, long pBroadcastId);
    }

    /**
     * A ViewGroup that wraps the inflated layout as its child, the scroll target, and forwards all
     * scrolling to that child. It listens to its own BroadcastDataNG and ignores callbacks from
     * any other data object.
     */
    public static abstract class AbstractDetailHolder extends ViewGroup implements IBroadcastDataNGListener {
        final AbstractDetailsAdapter aAdapter;

        protected ShortBroadcastInfo bcInfo;
        protected BroadcastDataNG aData;
        /**
         * True while the current data is not finished. It drives the progress view and holds back
         * onLoadingDone.
         */
        protected boolean aDataLoading;
        protected boolean aWindowAttached;
        protected View aViewScrollTarget;
        /**
         * Lets bumpActivity re-fire item selection at most once per bound item. Reset when the
         * item changes or the data is cleared.
         */
        private boolean aBumpedActivity;
        private BroadcastDataNG aDataAfter;
        private View aProgress;

        protected AbstractDetailHolder(final AbstractDetailsAdapter pAdapter, final View pViewScrollTarget) {
            super(pViewScrollTarget.getContext());

            addView(pViewScrollTarget);
            aViewScrollTarget = pViewScrollTarget;
            // Optional: layouts without R.id.progress simply get no loading indicator.
            aProgress = pViewScrollTarget.findViewById(R.id.progress);
            aAdapter = pAdapter;
        }

        @Override
        protected void finalize() throws Throwable {
            clearData();

            super.finalize();
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        /**
         * Detaches this holder from both data objects, hands them back to BroadcastFactoryNG and
         * resets the loading flags. bcInfo is kept, so a reattached holder can reload the same
         * item.
         */
        private void clearData() {
            if (aData != null) {
                aData.removeListener(AbstractDetailHolder.this);
                BroadcastFactoryNG.remove(aData);
                aData = null;
            }

            if (aDataAfter != null) {
                aDataAfter.removeListener(AbstractDetailHolder.this);
                BroadcastFactoryNG.remove(aDataAfter);
                aDataAfter = null;
            }

            aDataLoading = false;
            aBumpedActivity = false;
        }

        AbstractDetailHolder /* package protected */ update(final ShortBroadcastInfo pItem) {
            // The block below runs only when the item really changes according to
            // ShortBroadcastInfo.equals. Rebinding the same item keeps the loaded data and the
            // scroll position.
            if (!ShortBroadcastInfo.equals(bcInfo, pItem)) {
                if (aData != null) {
                    aData.removeListener(AbstractDetailHolder.this);
                    BroadcastFactoryNG.remove(aData);
                    aData = null;
                }

                if (aDataAfter != null) {
                    aDataAfter.removeListener(AbstractDetailHolder.this);
                    BroadcastFactoryNG.remove(aDataAfter);
                    aDataAfter = null;
                }

                if ((bcInfo = pItem) != null) {
                    // Only streaming items pass their channel id; all other items pass 0.
                    aData = BroadcastDataNG.obtainDetails(pItem.broadcastId, pItem.isStreaming ? pItem.channelId : 0, -1, true);
                    aData.addListener(AbstractDetailHolder.this);
                }

                // flush() lets the subclass clear the previous broadcast's content; then the
                // scroll target is reset to the top.
                flush();

                scrollTo(0, 0);
                aBumpedActivity = false;
                aDataLoading = false;
            }

            if (aData != null) {
                // Runs for both new and unchanged items, enqueueing the data again on every bind.
                // done == 0 counts as still loading, and data that already holds a broadcast is
                // drawn at once.
                BroadcastFactoryNG.enqueue(aData);
                aDataLoading = aData.done == 0;

                if (aData.broadcast != null) {
                    refresh(aData.broadcast);
                    bumpActivity();
                }
            }

            // Also called when there is no data, so a null item hides the progress view.
            bumpProgress();

            return this;
        }

        private void bumpActivity() {
            // Fires at most once per bound item. Only when this holder is the selected view of its
            // AdapterView parent is the list's OnItemSelectedListener called again, now with
            // broadcast data present. Long.MIN_VALUE is passed as the id when no item is bound.
            if (!aBumpedActivity) {
                aBumpedActivity = true;

                final ViewParent vp = getParent();
                if (vp instanceof AdapterView<?>) {
                    //noinspection unchecked
                    final AdapterView<ListAdapter> a = (AdapterView<ListAdapter>) vp;
                    if (a.getSelectedView() == AbstractDetailHolder.this) {
                        final AdapterView.OnItemSelectedListener l = a.getOnItemSelectedListener();
                        if (l != null) {
                            l.onItemSelected(a, AbstractDetailHolder.this, a.getSelectedItemPosition(), bcInfo != null ? bcInfo.broadcastId : Long.MIN_VALUE);
                        }
                    }
                }
            }
        }

        protected void bumpProgress() {
            if (aProgress != null) {
                aProgress.setVisibility(aDataLoading ? View.VISIBLE : View.GONE);
            }

            // onLoadingDone fires on every call made after loading has finished with a broadcast
            // present. A listener can therefore hear about the same broadcast more than once, for
            // example from update() and again from onBroadcastDataDone.
            if ((aAdapter != null) && (aAdapter.aLoadingListener != null) && !aDataLoading) {
                if ((aData != null) && (aData.broadcast != null)) {
                    aAdapter.aLoadingListener.onLoadingDone(AbstractDetailHolder.this, aData.broadcastId);
                }
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();

            aWindowAttached = true;

            // Data is still held from the last bind, so it is strengthened, redrawn and enqueued
            // again.
            if (aData != null) {
                aData.strengthen();

                if (aData.broadcast != null) {
                    refresh(aData.broadcast);
                    bumpActivity();
                }

                BroadcastFactoryNG.enqueue(aData);
                aDataLoading = aData.done == 0;

                bumpProgress();
            } else {
                // A detach has dropped the data through clearData, so the data is obtained again
                // for the kept item. Because bcInfo is unchanged, update() then skips its reset
                // branch and only enqueues and redraws.
                if (bcInfo != null) {
                    aData = BroadcastDataNG.obtainDetails(bcInfo.broadcastId, bcInfo.isStreaming ? bcInfo.channelId : 0, -1, true);
                    aData.addListener(AbstractDetailHolder.this);
                }

                // update() reports the progress itself
                update(bcInfo);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            aWindowAttached = false;

            // Off-screen holders hold no broadcast data and get no callbacks.
            clearData();
        }

        @Override
        public void onBroadcastDataStart(final BroadcastDataNG pData) {
            // Ignores callbacks from data objects that this holder has already released or
            // replaced.
            if (aData != pData)
                return;

            aDataLoading = true;

            if (pData.broadcast != null) {
                refresh(pData.broadcast);
                bumpActivity();
            }

            bumpProgress();
        }

        @Override
        public void onBroadcastDataUpdate(final BroadcastDataNG pData) {
            if (aData != pData)
                return;

            // Updates count as still loading; only Done and Failed end the loading state.
            aDataLoading = true;

            if (pData.broadcast != null) {
                refresh(pData.broadcast);
                bumpActivity();
            }

            bumpProgress();
        }

        @Override
        public void onBroadcastDataFailed(final BroadcastDataNG pData, final String pWhatInternal, final int pErrorCode) {
            if (aData != pData)
                return;

            aDataLoading = false;

            if (pData.broadcast != null) {
                refresh(pData.broadcast);
                bumpActivity();
            }

            bumpProgress();

            // After a failure, NetworkDownActivity may be started if the network is down.
            NetworkDownActivity.startActivityIfDown(getContext());
        }

        @Override
        public void onBroadcastDataDone(final BroadcastDataNG pData) {
            if (aData != pData) {
                return;
            }

            aDataLoading = false;

            if (pData.broadcast != null) {
                refresh(pData.broadcast);
                bumpActivity();
            }

            bumpProgress();
        }

        protected void pause() {
        }

        protected boolean onBackPressed() {
            return false;
        }

        @SuppressWarnings("UnusedParameters")
        public void restoreState(final SparseArray<Parcelable> pStateIn) {
        }

        @SuppressWarnings("UnusedParameters")
        public void saveState(final SparseArray<Parcelable> pStateOut) {
        }

        public int getScrollTargetScrollY() {
            // Reports the wrapped child's scroll position, because the holder forwards every
            // scroll call to that child.
            return aViewScrollTarget != null ? aViewScrollTarget.getScrollY() : 0;
        }

        @Override
        public void setScrollX(int value) {
            if (aViewScrollTarget != null) {
                aViewScrollTarget.setScrollX(value);
            }
        }

        @Override
        public void setScrollY(int value) {
            if (aViewScrollTarget != null) {
                aViewScrollTarget.setScrollY(value);
            }
        }

        @Override
        public void scrollTo(int pX, int pY) {
            if (aViewScrollTarget != null) {
                aViewScrollTarget.scrollTo(pX, pY);
            }
        }

        @Override
        public void scrollBy(int pX, int pY) {
            if (aViewScrollTarget != null) {
                aViewScrollTarget.scrollBy(pX, pY);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Each child is measured with the holder's own specs, and the holder takes the largest
            // width and height. With no children it measures 0 by 0.
            int count = getChildCount();
            int width = 0;
            int height = 0;

            for (int i = 0; i < count; ++i) {
                final View vi = getChildAt(i);
                vi.measure(widthMeasureSpec, heightMeasureSpec);
                width = Math.max(width, vi.getMeasuredWidth());
                height = Math.max(height, vi.getMeasuredHeight());
            }

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int count = getChildCount();

            for (int i = 0; i < count; ++i) {
                final View vi = getChildAt(i);
                // Children are placed at the top-left corner at their measured size; the given
                // bounds are not used.
                vi.layout(0, 0, vi.getMeasuredWidth(), vi.getMeasuredHeight());
            }
        }

        public final BroadcastNG getBroadcast() {
            // Null until data has been obtained and has delivered a broadcast.
            return aData != null ? aData.broadcast : null;
        }

        /**
         * refresh draws a broadcast and may run many times for one item, once for each callback
         * that carries one. flush clears the content when the bound item changes.
         */
        protected abstract void refresh(final BroadcastNG pBroadcastIn);
        protected abstract void flush();
    }
}
