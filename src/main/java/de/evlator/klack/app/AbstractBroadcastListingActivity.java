/*
 * Keeps a broadcast list adapter and its RecyclerView in step with the activity lifecycle.
 * Subclasses call setBroadcastAdapter and setOnBroadcastClickListener. The adapter is attached in
 * onStart and detached in onStop. A single SparseArray holds both the RecyclerView hierarchy state
 * and the adapter's own state. That snapshot travels through the saved-instance bundle, and
 * whichever of setBroadcastAdapter or onStart first finds both the adapter and the RecyclerView
 * present applies it and then clears it.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.epg.model.OnErrorListener;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.ui.OnBroadcastClickListener;

import evlator.klack.phone.R;

public abstract class AbstractBroadcastListingActivity extends AbstractActivity {

    /**
     * Bundle key under which the combined RecyclerView and adapter snapshot is stored.
     */
    private static final String SAVE_RECYCLER_VIEW_STATE = "pit:listing:recyclerView";

    private RecyclerView aRecyclerView;

    /**
     * Pending snapshot waiting to be applied, or null when nothing is pending. It is set by
     * onStop, onSaveInstanceState or onRestoreInstanceState, and cleared once restored or when
     * there is no adapter or RecyclerView to take it.
     */
    private SparseArray<Parcelable> aSaveData;

    private AbstractBroadcastRecyclerAdapter aBroadcastAdapter;

    private OnBroadcastClickListener aBroadcastClickListener;

    /**
     * Created on the first adapter assignment and reused for every later adapter.
     */
    private OnErrorListener aOnErrorListener;

    protected void setupLayout() {
        super.setupLayout();
        final View lRV = findViewById(R.id.recyclerView);
        // Layouts without a RecyclerView under this id leave aRecyclerView null, and the lifecycle
        // methods then skip all list handling.
        if (lRV instanceof RecyclerView) {
            aRecyclerView = (RecyclerView) lRV;
            // Turns off the off-screen view cache, sets the fixed-size hint and disables item
            // animations.
            aRecyclerView.setItemViewCacheSize(0);
            aRecyclerView.setHasFixedSize(true);
            aRecyclerView.setItemAnimator(null);
        }
    }

    protected AbstractBroadcastRecyclerAdapter getBroadcastAdapter() {
        return aBroadcastAdapter;
    }

    protected void setBroadcastAdapter(final AbstractBroadcastRecyclerAdapter adapter) {
        if (aBroadcastAdapter != adapter) {
            // Detaches the old adapter's listeners so it no longer calls back into this activity.
            if (aBroadcastAdapter != null) {
                aBroadcastAdapter.setOnErrorListener(null);
                aBroadcastAdapter.setOnBroadcastClickListener(null);
                aBroadcastAdapter.setOnEmptyListener(null);
            }
            aBroadcastAdapter = adapter;
            if (aBroadcastAdapter != null) {
                if (aBroadcastClickListener != null) {
                    aBroadcastAdapter.setOnBroadcastClickListener(aBroadcastClickListener);
                }
                if (aOnErrorListener == null) {
                    aOnErrorListener = new OnErrorListener() {

                        @Override
                        public void onError(final String message) {
                            // check network status first
                            if (!NetworkDownActivity.startActivityIfDown(AbstractBroadcastListingActivity.this)) {
                                setShortMessage(TextUtils.isEmpty(message) ? "Es ist ein Fehler aufgetreten" : message);
                            }
                        }
                    };
                }
                aBroadcastAdapter.setOnErrorListener(aOnErrorListener);
            }
            // Adapter state is restored before the RecyclerView hierarchy and before setAdapter,
            // so the adapter already holds its data when the view reattaches and reapplies its
            // saved state.
            if (aSaveData != null) {
                if (aBroadcastAdapter != null) {
                    // restore state
                    aBroadcastAdapter.restoreState(aSaveData);
                } else {
                    // drop data!
                    aSaveData = null;
                }
            }
            if (aRecyclerView != null) {
                if (aSaveData != null) {
                    // restore recyclerView hierarchy first
                    aRecyclerView.restoreHierarchyState(aSaveData);
                    aSaveData = null;
                }
                aRecyclerView.setAdapter(aBroadcastAdapter);
            } else {
                // no target, drop data!
                if (aSaveData != null) {
                    aSaveData = null;
                }
            }
        } else {
            // The same adapter is being set again, so any pending snapshot is applied but the
            // RecyclerView's adapter is left as it is.
            if (aSaveData != null) {
                if (aBroadcastAdapter != null) {
                    // restore state
                    aBroadcastAdapter.restoreState(aSaveData);
                } else {
                    // drop data!
                    aSaveData = null;
                }
            }
            if (aRecyclerView != null) {
                if (aSaveData != null) {
                    // restore recyclerView hierarchy first
                    aRecyclerView.restoreHierarchyState(aSaveData);
                    aSaveData = null;
                }
            } else {
                // no target, drop data!
                if (aSaveData != null) {
                    aSaveData = null;
                }
            }
        }
    }

    protected OnBroadcastClickListener getBroadcastClickListener() {
        return aBroadcastClickListener;
    }

    protected void setOnBroadcastClickListener(final OnBroadcastClickListener listener) {
        if (aBroadcastClickListener != listener) {
            aBroadcastClickListener = listener;
            if (aBroadcastAdapter != null) {
                aBroadcastAdapter.setOnBroadcastClickListener(aBroadcastClickListener);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reattaches the adapter that onStop removed, applying a pending snapshot first.
        if (aRecyclerView != null && aBroadcastAdapter != null) {
            if (aSaveData != null) {
                aBroadcastAdapter.restoreState(aSaveData);
                aRecyclerView.restoreHierarchyState(aSaveData);
                aSaveData = null;
            }
            aRecyclerView.setAdapter(aBroadcastAdapter);
        }
    }

    @Override
    protected void onStop() {
        if (aRecyclerView != null && aBroadcastAdapter != null && !isFinishing()) {
            // An existing pending snapshot is kept rather than overwritten, because it has not
            // been applied yet.
            if (aSaveData == null && !isFinishing()) {
                aSaveData = new SparseArray<>();
                aRecyclerView.saveHierarchyState(aSaveData);
                aBroadcastAdapter.saveState(aSaveData);
            }
            // The adapter stays detached while the activity is stopped; onStart reattaches it.
            aRecyclerView.setAdapter(null);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (aBroadcastAdapter != null) {
            aBroadcastAdapter.triggerRefresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // May be null when the bundle has no entry. setBroadcastAdapter or onStart apply it later.
        aSaveData = savedInstanceState.getSparseParcelableArray(SAVE_RECYCLER_VIEW_STATE);
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle savedBundle) {
        super.onSaveInstanceState(savedBundle);
        if (aRecyclerView != null && aBroadcastAdapter != null) {
            // Reuses a snapshot that onStop already took before detaching the adapter; otherwise
            // takes one now.
            if (aSaveData == null) {
                aSaveData = new SparseArray<>();
                aRecyclerView.saveHierarchyState(aSaveData);
                aBroadcastAdapter.saveState(aSaveData);
            }
            // Nothing is written when either the RecyclerView or the adapter is missing, so a
            // later restore reads null.
            savedBundle.putSparseParcelableArray(SAVE_RECYCLER_VIEW_STATE, aSaveData);
        }
    }
}
