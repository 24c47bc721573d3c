/*
 * Shows the day's highlight broadcasts as a detail pager, with a row of dots that follows the page
 * count and position, and a date drawer for picking the day. onRefreshData turns the wanted day
 * (intent extra highlightsTime, defaulting to now) into 5:30 on that day in the remote calendar
 * and loads highlights for it through setData. On the first load of today, bumpPosition jumps to
 * the first broadcast that has not ended yet, or to the last one. A flag saved in instance state
 * stops this jump from running again after recreation.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.iol.IOLSession;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.DotAdapter;
import de.evlator.klack.model.ProgramDetailsAdapter;
import de.evlator.net.http.HttpClient;

import java.util.Calendar;
import java.util.Locale;

import evlator.klack.phone.R;

public class HighlightsActivity extends AbstractDetailNGActivity {

    /**
     * Bundle key for aSelectedNow.
     */
    private static final String SAVED_NOW_WAS_SELECTED = "pit.now_was_selected";

    private DotAdapter aDotAdapter;
    private AdapterView<Adapter> aDotAdapterView;

    /**
     * aSelectNow asks bumpPosition to jump to the current broadcast. aSelectedNow records that the
     * jump was done and is kept across recreation.
     */
    private boolean aSelectNow;
    private boolean aSelectedNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            aSelectedNow = savedInstanceState.getBoolean(SAVED_NOW_WAS_SELECTED, false);
        }

        setupLayout(R.layout.navigation_top_highlights, R.layout.fragment_highlights);
        setNavigationItemSelected(KlackViewEnum.highlights, true, true);

        final View aDotty = findViewById(R.id.highlight_dotty);

        // The dot row is optional; without it bumpPosition skips the dot sync.
        if (aDotty instanceof AdapterView) {

            aDotAdapterView = (AdapterView<Adapter>) aDotty;
            aDotAdapterView.setAdapter(aDotAdapter = new DotAdapter());
        }

        final View aAdapterView = findViewById(R.id.adapterView);

        if (aAdapterView instanceof AdapterView) {

            ((AdapterView) aAdapterView).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Item selection on the pager goes to the shared page-selection handling in
                    // the base class.
                    HighlightsActivity.this.onDetailPageSelected(parent, view, position, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // ignore
                }
            });
        }

        setPrimaryTitle("Tagestipps");
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {

        return KlackViewEnum.highlights;
    }

    @Override
    public void onShowKlackView(KlackViewEnum aView) {
        super.onShowKlackView(aView);

        if (aView == KlackViewEnum.highlights) {

            // Re-opening highlights drops the stored detail ID, so the day's list starts at its
            // default position.
            getIntent().removeExtra(EXTRA_DETAILS_ID);
            hideFloating();
            doRefresh();
        }
    }

    @Override
    protected AbstractDetailsAdapter createDetailsAdapter(long... aIds) {

        // Each broadcast clicked in the pager opens ProgramDetailActivity for that ID; long clicks
        // are not handled.
        final ProgramDetailsAdapter aAdapter = new ProgramDetailsAdapter(5, aIds);

        aAdapter.setOnBroadcastClickListener(new OnBroadcastClickListener() {

            @Override
            public boolean onBroadcastClicked(long aBroadcastId, BroadcastDataNG aData, @Nullable View aView) {

                ProgramDetailActivity.startActivity(HighlightsActivity.this, aBroadcastId, aData, false);

                return true;
            }

            @Override
            public boolean onBroadcastLongClicked(long aBroadcastId, BroadcastDataNG aData, @Nullable View aView) {

                return false;
            }
        });

        return aAdapter;
    }

    @Override
    protected void onRefreshData() {

        // highlightsTime is in seconds; without it the current time is used, so today is shown.
        final int aTime = getIntent().getIntExtra("highlightsTime", (int) (System.currentTimeMillis() / 1000));
        final int aDate = (int) (System.currentTimeMillis() / 1000);

        final Calendar aCalLocal = BroadcastFactoryNG.getLocalCalendar();

        // Both today and the selected day are mapped to 5:30 on the same calendar day in the
        // remote calendar. Equal days therefore give equal values, which the checks below compare.
        aCalLocal.setTimeInMillis(aDate * 1000L);

        final Calendar aCalRemote = BroadcastFactoryNG.getRemoteCalendar();

        aCalRemote.set(Calendar.YEAR, aCalLocal.get(Calendar.YEAR));
        aCalRemote.set(Calendar.DAY_OF_YEAR, aCalLocal.get(Calendar.DAY_OF_YEAR));
        aCalRemote.set(Calendar.HOUR_OF_DAY, 5);
        aCalRemote.set(Calendar.MINUTE, 30);
        aCalRemote.set(Calendar.SECOND, 0);

        final int aActualDate = (int) (aCalRemote.getTimeInMillis() / 1000);

        aCalLocal.setTimeInMillis(aTime * 1000L);

        aCalRemote.set(Calendar.YEAR, aCalLocal.get(Calendar.YEAR));
        aCalRemote.set(Calendar.DAY_OF_YEAR, aCalLocal.get(Calendar.DAY_OF_YEAR));
        aCalRemote.set(Calendar.HOUR_OF_DAY, 5);
        aCalRemote.set(Calendar.MINUTE, 30);
        aCalRemote.set(Calendar.SECOND, 0);

        final int aSelectedDate = (int) (aCalRemote.getTimeInMillis() / 1000);

        // Title uses the selected day's date, lower-cased.
        setPrimaryTitle("Tipps " + formatDate(aSelectedDate, true).toString().toLowerCase(Locale.GERMAN));

        final View aDate_ = findViewById(R.id.klack_date);

        if (aDate_ instanceof AdapterView) {

            final AdapterView aDateAdapterView = (AdapterView) aDate_;
            // Day index is the difference divided by 86400, rounded and clamped to [0, count - 1].
            // Rounding absorbs 23- or 25-hour days, e.g. 169200 / 86400 = 1.96 gives 2.
            final int aPosition = Math.max(0, Math.min(aDateAdapterView.getCount() - 1, Math.round((aSelectedDate - aActualDate) / (24 * 3600F))));

            aDateAdapterView.setSelection(aPosition);
        }

        // New data is loaded only when none is attached or when its date is not the selected one.
        if (aData == null || aData.date != aSelectedDate) {

            // The jump to now is asked for only on the first load of today, and only if it was not
            // already done before recreation.
            if (aSelectedDate == aActualDate && aData == null && !aSelectedNow) {

                aSelectNow = true;
            }

            setData(getIntent().getLongExtra(EXTRA_DETAILS_ID, -1), BroadcastDataNG.obtainHighlights(aSelectedDate), false);
        }
    }

    private void onHideDate() {

        if (aDrawerViewDate != null) {

            aDrawerViewDate.closeDrawer();
        }
    }

    public void onToggleDate(View aCaller) {

        if (aDrawerViewDate != null) {

            if (aDrawerViewDate.isDrawerOpen()) {

                aDrawerViewDate.closeDrawer();

            } else {

                hideFloating();
                aDrawerViewDate.openDrawer();
            }
        }
    }

    public void onDateSelected(Long aDate) {

        // Date is taken in milliseconds and cut to local midnight, then stored in seconds as
        // highlightsTime.
        final Calendar aCal = Calendar.getInstance();
        final Intent aIntent = getIntent();

        aCal.setTimeInMillis(aDate);
        aCal.set(Calendar.HOUR_OF_DAY, 0);
        aCal.set(Calendar.MINUTE, 0);
        aCal.set(Calendar.SECOND, 0);
        aCal.set(Calendar.MILLISECOND, 0);

        // Refreshes only when the day changed; the detail ID is dropped so the new day does not
        // try to select a broadcast from the old one.
        if (aIntent.getIntExtra("highlightsTime", -1) != (int) (aCal.getTimeInMillis() / 1000)) {

            aIntent.putExtra("highlightsTime", (int) (aCal.getTimeInMillis() / 1000));
            aIntent.removeExtra(EXTRA_DETAILS_ID);
            doRefresh();
        }

        onHideDate();
    }

    @Override
    protected void onNavigationBottomBarShown() {
        super.onNavigationBottomBarShown();

        onHideDate();
    }

    @Override
    public void hideFloating() {
        super.hideFloating();

        onHideDate();
    }

    @Override
    protected void bumpPosition(AdapterView<?> aAdapterView) {

        // aSelectNow is cleared only once the first row exists. Until then, each later call tries
        // again, for example after more data arrives.
        if (aSelectNow) {

            final BroadcastChannelNG[] aRows = aData.rows;

            if (aRows != null && aRows.length > 0) {

                final BroadcastChannelNG aChannel = aRows[0];

                if (aChannel != null) {

                    aSelectNow = false;
                    aSelectedNow = true;

                    final BroadcastNG[] aBroadcasts = aChannel.broadcasts;

                    if (aBroadcasts.length > 0) {

                        final int aActualTime = HttpClient.getTimeInt();

                        for (int i = 0; i < aBroadcasts.length; ++i) {

                            final BroadcastNG aBroadcast = aBroadcasts[i];

                            // Picks the first broadcast whose start or end is after the server
                            // time, or the last one. Example: end times 100, 200 and 300 with the
                            // time now 250 give index 2.
                            if (aBroadcast.time > aActualTime || aBroadcast.timeEnd > aActualTime || i + 1 == aBroadcasts.length) {

                                aAdapterView.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Runs after the jump, so the planner button and tracking see the new selection.
        super.bumpPosition(aAdapterView);

        if (aDotAdapterView != null) {

            // Dots follow the pager's item count and current position.
            aDotAdapter.setCount(aAdapterView.getCount());
            aDotAdapterView.setSelection(aAdapterView.getSelectedItemPosition());
        }
    }

    @Override
    protected void updateCurrentPosition(int aPosition, long aId) {

        // Page views are tracked only when a broadcast ID is selected.
        if (aId != AdapterView.INVALID_ROW_ID) {

            trackPageView("Highlights/" + aId, null);
            IOLSession.logEventViewAppeared("Tipps", Long.toString(aId), 0);
            updateAppIndex("Tagestipps", "tipps");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is only written when true; a missing key reads back as false.
        if (aSelectedNow) {

            outState.putBoolean(SAVED_NOW_WAS_SELECTED, aSelectedNow);
        }
    }

    /**
     * Empty override, so no secondary title is shown.
     */
    @Override
    protected void setSecondaryTitle(CharSequence aTitle) {

        // nothing here
    }
}
