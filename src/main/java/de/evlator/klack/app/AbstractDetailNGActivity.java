/*
 * Base for screens that page through broadcast details. A subclass hands over a BroadcastDataNG
 * through setData from onRefreshData and builds the pager adapter in createDetailsAdapter. The
 * final onRefresh then loads that data's broadcast IDs into the AdapterView found under the
 * mainframe and selects the remembered ID. The activity listens to the data and calls doRefresh on
 * each load event. Page changes go through bumpPosition, which syncs the planner button and the
 * remember drawer with the selected broadcast and then calls updateCurrentPosition. onStop
 * releases the data and the adapter, so the next refresh builds them again.
 */
package de.evlator.klack.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import androidx.annotation.CallSuper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.RememberTypeAdapter;
import de.evlator.ui.ViewPagerV;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import evlator.klack.phone.R;

public abstract class AbstractDetailNGActivity extends AbstractPhoneKlackActivity implements IBroadcastDataNGListener {

    static final int REQUEST_CODE_LAST = 5;

    private static final int REQUEST_CODE_FIRST = 5;

    static String EXTRA_DETAILS_ID = "id";
    static String EXTRA_DETAILS_STARTTIME = "startTime";
    static String EXTRA_DETAILS_URL = "url";

    /**
     * ID of the broadcast to show or keep selected; -1 means none.
     */
    private long aId = -1;

    protected AbstractDetailsAdapter aAdapter;
    protected BroadcastDataNG aData;

    /**
     * Passed to getBroadcastIds when the ID list is built.
     */
    private boolean aDataFlat;
    /**
     * Set when new data is attached; while set, each onRefresh pushes the data's IDs into the
     * adapter again.
     */
    private boolean aDataNew;

    private RememberTypeAdapter aRememberAdapter;
    private AdapterView aRememberAdapterView;
    private DrawerView aRememberDrawerView;

    private WatchItemManager.WatchItemObserver aRememberObserver;

    protected void setData(long aId, BroadcastDataNG aData, boolean aDataFlat) {

        // Same data, ID and flag: returning keeps the listener from being added twice and keeps
        // aDataNew as it is.
        if (this.aData == aData && this.aId == aId && this.aDataFlat == aDataFlat) {

            return;
        }

        // Moves the listener from the old data to the new one, so callbacks only come from the
        // data that is shown.
        if (this.aData != null) {

            this.aData.removeListener(this);
        }
        this.aId = aId;
        this.aData = aData;
        this.aDataFlat = aDataFlat;

        if (aData != null) {

            aData.addListener(this);
            aDataNew = true;

        } else {

            aDataNew = false;
        }
    }

    public void onDetailPageSelected(AdapterView<?> aAdapterView, View aSelectedView, int aPosition, long aItemId) {

        if (aPosition != AdapterView.INVALID_POSITION && aItemId != AdapterView.INVALID_ROW_ID) {

            // Stores the ID in the intent as well as in aId, so a later refresh re-selects this
            // page.
            getIntent().putExtra(EXTRA_DETAILS_ID, aId = aItemId);

            final Adapter aAdapter = aAdapterView.getAdapter();

            if (aAdapter instanceof AbstractDetailsAdapter) {

                ((AbstractDetailsAdapter) aAdapter).onTop(aPosition, aSelectedView);
            }
        }

        // Runs even for an invalid position, so the planner button is hidden when nothing is
        // selected.
        bumpPosition(aAdapterView);
    }

    /**
     * Hook called at the end of bumpPosition with the selected position and ID; the default does
     * nothing.
     */
    protected void updateCurrentPosition(int aPosition, long aId) {

        // to be overridden
    }

    protected void bumpPosition(AdapterView<?> aAdapterView) {

        final View aPlanerButton = findViewById(R.id.navigation_button_tvplaner);
        final long aItemId = aAdapterView.getSelectedItemId();
        AbstractDetailsAdapter.AbstractDetailHolder aHolder;
        // True only for a valid selected ID whose holder has a loaded broadcast.
        final boolean aItemNotEmpty = aItemId != AdapterView.INVALID_ROW_ID
                && (aHolder = aAdapter.getDetailHolder(aAdapterView.getSelectedView(), false)) != null
                && aHolder.getBroadcast() != null;

        if (aItemNotEmpty) {

            // Selected state shows whether the watch list already holds this broadcast.
            aPlanerButton.setSelected(WatchItemManager.hasItem(aItemId));
            aPlanerButton.setVisibility(View.VISIBLE);

            if (aRememberAdapter != null) {

                // Drawer selection follows the stored remember type, and DontRemember when none is
                // stored. The broadcast ID is kept in the adapter for the observer set up in
                // onResume.
                aRememberAdapterView.setSelection(aRememberAdapter.getPosition(WatchItemManager.getRememberType(this, aItemId, RememberType.DontRemember)));
                aRememberAdapter.setBroadcastId(aItemId);
            }

        } else {

            aPlanerButton.setVisibility(View.GONE);

            if (aRememberAdapter != null) {

                // Clearing the ID makes the watch item observer skip its re-selection.
                aRememberAdapter.setBroadcastId(AdapterView.INVALID_ROW_ID);
            }
        }

        updateCurrentPosition(aAdapterView.getSelectedItemPosition(), aItemId);
    }

    @Override
    protected final void onRefresh() {
        // Order matters: the subclass sets data in onRefreshData before the adapter view is filled
        // from it below.
        super.onRefresh();

        // subclass stuff
        onRefreshData();

        final View aMainframe = findViewById(de.gong.base.R.id.mainframe);
        final AdapterView aAdapterView = ViewUtil.findViewByClass(aMainframe, AdapterView.class);

        if (aAdapterView instanceof ViewPagerV) {

            ((ViewPagerV) aAdapterView).setOnPageChangedListener(new ViewPagerV.OnPageChangedListener() {

                // Any page change pauses the current adapter content.
                public void onPageChanged(int arg0, float arg1, boolean arg2) {

                    if (aAdapter != null) {

                        aAdapter.pause(aAdapterView);
                    }
                }
            });
        }

        // Data is queued for loading unless its type is 5.
        if (aData != null && aData.type != 5) {

            BroadcastFactoryNG.enqueue(aData);
        }

        if (aAdapterView != null) {

            if (aData != null && aDataNew) {

                // Finds the index of aId. If aId is missing, the array is grown by one and aId is
                // written to index 0, so the broadcast being viewed stays in the list. Example:
                // IDs {10, 20, 30} with aId 20 give position 1.
                long[] aIds = aData.getBroadcastIds(aDataFlat);

                int aPosition = -1;

                if (aId != -1) {

                    int i = 0;

                    for (i = 0; i < aIds.length; ++i) {

                        if (aIds[i] == aId) {

                            aPosition = i;
                            break;
                        }
                    }

                    if (i == aIds.length) {

                        aIds = Helper.resizeFromRight(aIds, aIds.length + 1);
                        aIds[0] = aId;
                    }
                }

                if (aAdapter != null) {

                    // An existing adapter only swaps its items, which keeps it and its listeners.
                    aAdapter.setItems(aIds);
                    aAdapterView.setSelection(aPosition);

                } else {

                    aAdapterView.setAdapter(aAdapter = createDetailsAdapter(aIds));

                    // Selection is only set for a position inside the array; it stays -1 when aId
                    // was not found or was -1.
                    if (aPosition >= 0 && aIds.length > aPosition) {

                        aAdapterView.setSelection(aPosition);
                    }
                }

                // Stops pushing IDs once every row is done, or at once for type 5. Until then,
                // each update callback refreshes the items again.
                if (aData.rowCount == aData.done || aData.type == 5) {

                    aDataNew = false;
                }

            } else if (aId != -1 && aAdapter == null) {

                // With no data but a known ID, a one-item adapter is shown.
                aAdapterView.setAdapter(aAdapter = createDetailsAdapter(aId));
            }

            bumpPosition(aAdapterView);
        }
    }

    protected abstract void onRefreshData();

    /**
     * Gets one ID or the full ID list and returns the adapter the pager shows.
     */
    protected abstract AbstractDetailsAdapter createDetailsAdapter(long... aIds);

    public void onCalendarClicked(View aCaller) {

        final View aMainframe = findViewById(de.gong.base.R.id.mainframe);
        final AdapterView aAdapterView = ViewUtil.findViewByClass(aMainframe, AdapterView.class);

        if (aAdapterView != null) {

            final AbstractDetailsAdapter.AbstractDetailHolder aHolder = aAdapter.getDetailHolder(aAdapterView.getSelectedView(), false);

            if (aHolder != null) {

                final BroadcastNG aBroadcast = aHolder.getBroadcast();

                if (aBroadcast != null) {

                    // Title is "title - episode (channel)". The channel is only added when some
                    // title text exists, and the dash only when the title is there too.
                    final StringBuilder aBuilder = new StringBuilder();

                    if (null != aBroadcast.getCleanTitle()) {

                        aBuilder.append(aBroadcast.getCleanTitle());
                    }

                    if (null != aBroadcast.episodeTitle) {

                        if (aBuilder.length() > 0) {

                            aBuilder.append(" - ");
                        }
                        aBuilder.append(aBroadcast.episodeTitle);
                    }

                    if (aBroadcast.channelId != -1) {

                        final Channel aChannel = AbstractSession.getChannelById(aBroadcast.channelId);

                        if (aChannel != null && null != aChannel.getNameClean() && aBuilder.length() > 0) {

                            aBuilder.append(" (").append(aChannel.getNameClean()).append(')');
                        }
                    }

                    // Broadcast times are in seconds and the calendar wants milliseconds, e.g.
                    // time 1700000000 becomes 1700000000000.
                    final Intent aIntent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, aBroadcast.time * 1000L)
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, aBroadcast.timeEnd * 1000L)
                            .putExtra(CalendarContract.Events.AVAILABILITY, 0)
                            .putExtra(CalendarContract.Events.EVENT_COLOR, 0xff1a2f44)
                    ;

                    if (aBuilder.length() > 0) {

                        aIntent.putExtra(CalendarContract.Events.TITLE, aBuilder.toString());
                    }

                    // CUSTOM_APP_URI exists only from API 16, so the link back to this broadcast
                    // is added only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        aIntent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, WatchItemManager.createDetailUri(this, aBroadcast.id));
                    }

                    try {

                        startActivity(aIntent);

                    } catch (ActivityNotFoundException e) {

                        // No app handles calendar inserts; the error is logged and nothing else
                        // happens.
                        Log.e(this, e);
                    }
                }
            }
        }
    }

    public void onTVPlanerClicked(View aCaller) {

        // If a remember drawer exists, the button toggles it; otherwise the selected broadcast
        // goes straight to onBroadcastRemember.
        if (aRememberDrawerView != null) {

            if (aRememberDrawerView.isDrawerOpen()) {

                aRememberDrawerView.closeDrawer();

            } else {

                // hideFloating runs first because this class's override also closes the remember
                // drawer; calling it after openDrawer would close the drawer again.
                hideFloating();
                aRememberDrawerView.openDrawer();
            }

        } else {

            final View aMainframe = findViewById(de.gong.base.R.id.mainframe);
            final AdapterView aAdapterView = ViewUtil.findViewByClass(aMainframe, AdapterView.class);

            if (aAdapterView != null) {

                final AbstractDetailsAdapter.AbstractDetailHolder aHolder = aAdapter.getDetailHolder(aAdapterView.getSelectedView(), false);

                if (aHolder != null) {

                    final BroadcastNG aBroadcast = aHolder.getBroadcast();

                    if (aBroadcast != null) {

                        onBroadcastRemember(aBroadcast);
                    }
                }
            }
        }
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG aData) {

        doRefresh();
    }

    @Override
    @CallSuper
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {

        doRefresh();
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG aData, String aMessage, int aHttpCode) {

        // The message only appears for the data that is shown, and only if the network-down screen
        // was not started; the refresh below runs in every case.
        if (this.aData == aData) {

            if (!NetworkDownActivity.startActivityIfDown(this)) {

                setShortMessage(TextUtils.isEmpty(aMessage) ? "Es ist ein Fehler aufgetreten" : aMessage);
            }
        }

        doRefresh();
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG aData) {

        doRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (aData != null) {

            // Calls strengthen on data that is already attached when the activity becomes visible.
            aData.strengthen();
        }
    }

    @Override
    protected void onStop() {

        if (aData != null) {

            // Removes the data from the factory and detaches from it. aData becomes null, so the
            // next setData never returns early and attaches data again.
            BroadcastFactoryNG.remove(aData);
            aData.removeListener(this);
            aData = null;
        }

        final View aMainframe = findViewById(de.gong.base.R.id.mainframe);
        final AdapterView aAdapterView = ViewUtil.findViewByClass(aMainframe, AdapterView.class);

        if (aAdapterView != null) {

            // Detaching the adapter and clearing aAdapter makes onRefresh create a new one from
            // createDetailsAdapter.
            aAdapterView.setAdapter(null);
        }

        aAdapter = null;
        super.onStop();
    }

    @Override
    protected void onResume() {

        // The observer is made and registered only once per resume; onPause unregisters it and
        // sets it to null.
        if (aRememberObserver == null) {

            aRememberObserver = new WatchItemManager.WatchItemObserver() {

                @Override
                public void onWatchItemsChanged() {

                    if (aRememberAdapterView != null) {

                        // Re-selects the remember type for the broadcast bumpPosition last gave
                        // the adapter, when the watch items change elsewhere.
                        final long aUUID = aRememberAdapter.getBroadcastId();

                        if (aUUID != AdapterView.INVALID_ROW_ID) {

                            aRememberAdapterView.setSelection(aRememberAdapter.getPosition(WatchItemManager.getRememberType(AbstractDetailNGActivity.this, aUUID, RememberType.DontRemember)));
                        }
                    }
                }
            };

            WatchItemManager.registerObserver(aRememberObserver);
        }

        if (aAdapter != null) {

            // Rebinds the visible pages so state that changed while paused is shown.
            aAdapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (aRememberObserver != null) {

            WatchItemManager.unregisterObserver(aRememberObserver);
            aRememberObserver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the context on RememberType before the subclass's layout and adapters are built.
        RememberType.setContext(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final View aDrawer = findViewById(R.id.drawer_remember);

        // The remember drawer is wired only if drawer_remember is a DrawerView that contains an
        // AdapterView; otherwise its fields stay null and the planner button falls back to
        // onBroadcastRemember.
        if (aDrawer instanceof DrawerView) {

            final AdapterView aAdapterView = ViewUtil.findViewByClass(aDrawer, AdapterView.class);

            if (aAdapterView != null) {

                aRememberDrawerView = (DrawerView) aDrawer;
                aRememberAdapterView = aAdapterView;
                aRememberAdapterView.setAdapter(aRememberAdapter = new RememberTypeAdapter(this, R.layout.item_remember));
            }
        }
    }

    @Override
    public void hideFloating() {
        super.hideFloating();

        if (aRememberDrawerView != null) {

            aRememberDrawerView.closeDrawer();
        }
    }

    public void onRememberTypeSelected(RememberType aRemember) {

        final View aMainframe = findViewById(de.gong.base.R.id.mainframe);
        final AdapterView aAdapterView = ViewUtil.findViewByClass(aMainframe, AdapterView.class);

        if (aAdapterView != null) {

            final long aBroadcastId = aAdapterView.getSelectedItemId();
            // createIntent may return null; then no activity is started and the drawer selection
            // stays as it was.
            final Intent aIntent = RememberProgressActivity.createIntent(this, aBroadcastId, aRemember);

            if (aIntent != null) {

                aRememberAdapterView.setSelection(aRememberAdapter.getPosition(aRemember));
                aIntent.putExtra("broadcastId", aBroadcastId);
                startActivityForResult(aIntent, REQUEST_CODE_FIRST);
            }
        }

        // The drawer closes in every case, even when nothing was started.
        aRememberDrawerView.closeDrawer();
    }

    @Override
    public void onBackPressed() {

        boolean aHandled = false;

        // The adapter handles back first; the activity's back action runs only when the adapter
        // does not handle it.
        if (aAdapter != null) {

            final View aMainframe = findViewById(de.gong.base.R.id.mainframe);
            final AdapterView aAdapterView = ViewUtil.findViewByClass(aMainframe, AdapterView.class);

            aHandled = aAdapter.onBackPressed(aAdapterView);
        }

        if (!aHandled) {

            super.onBackPressed();
        }
    }
}
