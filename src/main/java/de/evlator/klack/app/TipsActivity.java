/*
 * Shows the day's highlight tips for today, tomorrow or the day after as a detail list with a dot
 * indicator beside it. onRefreshData reads a day index from the intent and builds that day's key,
 * 5:30:00 in the remote calendar. It updates the title and loads highlights only when the key
 * differs from the loaded data. On the first load of today, bumpPosition selects, once, the first
 * broadcast in the first row that is running or upcoming. aSelectedNow is kept in the saved state
 * so a recreated activity does not jump again. Clicks on a broadcast open ProgramDetailActivity.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.AbstractDetailsAdapter;
import de.evlator.klack.model.DayRecyclerAdapter;
import de.evlator.klack.model.DotAdapter;
import de.evlator.klack.model.ProgramDetailsAdapter;

import java.util.Calendar;
import java.util.Locale;

import evlator.klack.phone.R;

public class TipsActivity extends AbstractDetailActivity {

    private static final String SAVED_NOW_WAS_SELECTED = "pit.now_was_selected";

    private DotAdapter aDotAdapter;

    private AdapterView<Adapter> aDotAdapterView;

    /**
     * True once the jump to the current broadcast has been made; saved across recreation.
     */
    private boolean aSelectedNow;
    /**
     * Pending request for bumpPosition to jump to the current broadcast.
     */
    private boolean aSelectNow;

    // LifeCycle
    // Override

    @Override
    public void onShowKlackView(int aKlackView) {
        super.onShowKlackView(aKlackView);

        if (aKlackView == SCREEN_TYPE_TIPS) {
            // Dropping the id makes the refresh start without a preset broadcast; the missing
            // extra later reads as Long.MIN_VALUE.
            getIntent().removeExtra("id");
            hideFloating();
            doRefresh();
        }
    }

    @Override
    protected int getCurrentKlackView() {
        return SCREEN_TYPE_TIPS;
    }

    // LifeCycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            aSelectedNow = savedInstanceState.getBoolean(SAVED_NOW_WAS_SELECTED, false);
        }

        setPrimaryTitle("Tagestipps");
    }

    // DetailActivity

    @Override
    protected void setSecondaryTitle(CharSequence aSecondaryTitle) {
        // kein Untertitel
    }

    @Override
    protected AbstractDetailsAdapter createDetailsAdapter(ShortBroadcastInfo... sbis) {
        // The view flags are combined bitwise.
        ProgramDetailsAdapter pda = new ProgramDetailsAdapter(AdsFactory.VIEW_PLACEHOLDER_TEXT | AdsFactory.VIEW_TYPE_HIGHLIGHTS, sbis);
        pda.setOnBroadcastClickListener(new OnBroadcastClickListener() {
            @Override
            public boolean onBroadcastClicked(long broadcastId, BroadcastDataNG data, View view) {
                // Only the id is known here, so the info carries channel id 0 and is marked not
                // streaming.
                ProgramDetailActivity.startActivity(TipsActivity.this, ShortBroadcastInfo.buildFrom(broadcastId, 0, false), data, false);

                return true;
            }
        });
        return pda;
    }

    @Override
    protected void setupLayout() {
        setupLayout(R.layout.navigation_top_tips, R.layout.fragment_tips);

        setNavigationItemSelected(SCREEN_TYPE_TIPS, true, true);

        View view = findViewById(R.id.navigation_button_time);
        if (view != null) {
            view.setOnClickListener(this::onToggleTime);
        }

        aTimeAdapter = new DayRecyclerAdapter();

        super.setupLayout();

        view = findViewById(R.id.highlight_dotty);
        // The dot indicator is wired only when the view is an AdapterView; otherwise
        // aDotAdapterView stays null and bumpPosition skips the dots.
        if (view instanceof AdapterView) {
            aDotAdapterView = (AdapterView<Adapter>) view;
            aDotAdapterView.setAdapter(aDotAdapter = new DotAdapter());
        }
    }

    @Override
    protected void onRefreshData() {
        Intent aIntent = getIntent();
        // An index into Time.values(); -1 means today, and any value other than Tomorrow or
        // DayAfterTomorrow ends up as Today.
        int aTimeHint = aIntent.getIntExtra("pit:tipsTimeHint", -1);
        Time aTime = Time.Today;
        if (aTimeHint != -1) {
            aTime = Time.values()[aTimeHint];
        }
        // The local calendar supplies today's date. Its year and day of year are copied onto the
        // remote calendar, with the time set to 5:30:00, which gives the day key.
        Calendar aLocalCalendar = BroadcastFactoryNG.getLocalCalendar();
        aLocalCalendar.setTimeInMillis(System.currentTimeMillis());
        Calendar aCalendar = BroadcastFactoryNG.getRemoteCalendar();
        aCalendar.set(Calendar.YEAR, aLocalCalendar.get(Calendar.YEAR));
        aCalendar.set(Calendar.DAY_OF_YEAR, aLocalCalendar.get(Calendar.DAY_OF_YEAR));
        aCalendar.set(Calendar.HOUR_OF_DAY, 5);
        aCalendar.set(Calendar.MINUTE, 30);
        aCalendar.set(Calendar.SECOND, 0);

        if (aTime == Time.Tomorrow) {
            // Both calendars are moved, so the title date and the data key stay on the same day.
            aCalendar.add(Calendar.DAY_OF_YEAR, 1);
            aLocalCalendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        else if (aTime == Time.DayAfterTomorrow) {
            aCalendar.add(Calendar.DAY_OF_YEAR, 2);
            aLocalCalendar.add(Calendar.DAY_OF_YEAR, 2);
        }
        else {
            aTime = Time.Today;
        }

        aIntent.putExtra("timeHint", aTime.ordinal());

        // The title uses the local date, lower-cased with German rules.
        setPrimaryTitle("Tipps " + formatDate((int)(aLocalCalendar.getTimeInMillis() / 1000)).toString().toLowerCase(Locale.GERMAN));

        // Seconds since the epoch. If this equals the loaded data's date, for example on a refresh
        // that returns to the same day, nothing is reloaded.
        int aDate = (int)(aCalendar.getTimeInMillis() / 1000);
        if (aData != null && aData.date == aDate) {
            return;
        }

        // Only the first load of today requests the jump, and only if it was not already made in
        // this or a restored instance.
        if (aTime == Time.Today && aData == null && !aSelectedNow) {
            aSelectNow = true;
        }

        setData(ShortBroadcastInfo.buildFrom(getIntent().getLongExtra("id", Long.MIN_VALUE), 0, false), BroadcastDataNG.obtainHighlights(aDate), false);
    }

    @Override
    protected void bumpPosition(AdapterView<?> aAdapterView) {
        if (aSelectNow) {
            // Both flags switch once a non-null first row exists, even if it holds no broadcasts.
            if (aData.rows != null && aData.rows.length > 0) {
                BroadcastChannelNG aChannel = aData.rows[0];
                if (aChannel != null) {
                    aSelectNow = false;
                    aSelectedNow = true;

                    BroadcastNG[] aBroadcasts = aChannel.broadcasts;
                    if (aBroadcasts.length > 0) {
                        int aTimeInt = TimeUtil.getTimeInt();
                        for (int i = 0; i < aBroadcasts.length; i++) {
                            BroadcastNG aBroadcast = aBroadcasts[i];
                            // Picks the first broadcast that starts or ends after now, falling
                            // back to the last one. Example: if the first has ended and the second
                            // has not started, index 1 is selected.
                            if (aBroadcast.time > aTimeInt || aBroadcast.timeEnd > aTimeInt || i + 1 == aBroadcasts.length) {
                                aAdapterView.setSelection(i);
                                break;
                            }
                        }
                    }
                }
            }
        }

        super.bumpPosition(aAdapterView);

        if (aDotAdapterView != null) {
            // The dots mirror the list's count and selection, read after super.bumpPosition().
            aDotAdapter.setCount(aAdapterView.getCount());
            aDotAdapterView.setSelection(aAdapterView.getSelectedItemPosition());
        }
    }

    @Override
    protected void updateCurrentPosition(int aPosition, long aId) {
        // Long.MIN_VALUE stands for no broadcast and is not tracked.
        if(aId != Long.MIN_VALUE)
            trackPageView("Highlights/" + aId, null);
    }

    // Save-Instance-State

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when true; restoring reads false by default.
        if (aSelectedNow) {
            outState.putBoolean(SAVED_NOW_WAS_SELECTED, aSelectedNow);
        }
    }

}
