/*
 * Shows a grid of broadcasts per channel over time for the current channel group, in either a
 * full-screen or a normal layout; the full-screen choice is kept in shared preferences. onRefresh
 * builds a BroadcastDataQuery from the intent's time extras and the current channel group, then
 * creates or updates the matrix cursor. It places the cursor's viewport at a remembered anchor, at
 * a requested time, or back at its own position. The cursor reports viewport moves to
 * onViewPortPositionChanged, which keeps the date subtitle current, and reports errors to onError.
 * Listeners are attached in onStart and removed in onStop, and ad slots are filled on resume and
 * emptied on pause.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.epg.model.OnErrorListener;
import de.evlator.epg.model.matrix.BroadcastDataQuery;
import de.evlator.epg.model.matrix.BroadcastMatrixCursor;
import de.evlator.epg.model.matrix.ICursorAnchor;
import de.evlator.epg.model.matrix.IMatrixCursor;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.MatrixCurrentChannelGroupRecyclerAdapter;
import de.evlator.klack.model.TimeStreamingRecyclerAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.BroadcastMatrixView;

import java.util.Calendar;

import evlator.klack.phone.R;

public class BroadcastMatrixActivity extends AbstractActivity implements IMatrixCursor.OnViewPortPositionChangedListener, OnErrorListener {

    private static final String SAVE_MATRIX_QUERY = "pit:matrix:query";
    private static final String SAVE_MATRIX_ANCHOR = "pit:matrix:anchor";
    private static final String PREFERENCES = "magazine";
    private static final String PREFERENCE_FULLSCREEN = "fullscreen";

    /**
     * Viewport anchor captured in onStop; the next onRefresh moves the cursor there once and
     * clears it, and it takes priority over any time jump.
     */
    private ICursorAnchor aMatrixAnchor;
    private BroadcastMatrixView aMatrixView;
    private BroadcastMatrixCursor aMatrixCursor;
    /**
     * Together with aDateMonth and aDateToday, caches the date last put into the secondary title,
     * so onViewPortPositionChanged only reformats it when the day, the month or today's
     * day-of-year changes.
     */
    private int aDateDay;
    private int aDateMonth;
    private int aDateToday;
    /**
     * Set when the user reselects this screen; the next onRefresh adds bit 2 to a time jump, or
     * otherwise moves the viewport back to its own primary position, and then resets the flag.
     */
    private boolean aMoveUp;

    protected void onCreate(final Bundle savedInstanceState) {
        
        // ui laden
        super.onCreate(savedInstanceState);

        // im vollbild?
        if (isUserFullScreen()) {
            doFullScreen();
        } else {
            doNormalScreen();
        }

        // navigation zur bestimmung der farbe aktualisieren
        setNavigationItemSelected(getCurrentKlackView(), true, true);

    }


    /**
     * Defaults to false when the key was never written; onZoomClicked removes the key instead of
     * storing false, so a missing key means the normal layout.
     */
    private boolean isUserFullScreen() {
        return getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PREFERENCE_FULLSCREEN, false);
    }

    /**
     * The bottom navigation's tag serves as the mode marker: doFullScreen sets it to this activity
     * and doNormalScreen clears it, so a non-null tag means full screen is active and this call
     * leaves it. Only the way back to normal triggers doRefresh, after doNormalScreen has rebuilt
     * the top navigation. theView is not read, which is why the maximize listener can pass null.
     */
    public void onZoomClicked(final View theView) {

        final View aBottomNav;
        if ((aBottomNav = this.findViewById(R.id.nav_bottom)) != null && aBottomNav.getTag() != null) {
            doNormalScreen();
            this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .remove(PREFERENCE_FULLSCREEN)
                .apply();
            doRefresh();
        } else {
            doFullScreen();
            this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREFERENCE_FULLSCREEN, true)
                .apply();
        }
    }

    private void doFullScreen() {

        // layout umbauen
        setupLayout(-1, 0);

        // vollbild-icon und zoom-action oben sichtbar machen
        final View aTopFullscreen;
        if ((aTopFullscreen = this.findViewById(R.id.rasterFullScreen)) != null) {
            aTopFullscreen.setSelected(true);
            aTopFullscreen.setVisibility(View.VISIBLE);
        }

        // navigation ausblenden
        final View aTopNavigationOuter;
        if ((aTopNavigationOuter = this.findViewById(R.id.nav_top_outer)) != null) {
            aTopNavigationOuter.setVisibility(View.GONE);
        }
        final View aTopNavigationInner;
        if ((aTopNavigationInner = this.findViewById(R.id.nav_top_inner)) != null) {
            aTopNavigationInner.setVisibility(View.GONE);
        }
        final View aBottomNav;
        if ((aBottomNav = this.findViewById(R.id.nav_bottom)) != null) {
            // This tag is what onZoomClicked checks to detect full-screen mode.
            aBottomNav.setTag(this);
            aBottomNav.setVisibility(View.GONE);
        }

        // muss nicht mehr scrollen
        hideFloating();

    }

    private void doNormalScreen() {

        // layout initialisieren
        setupLayout(R.layout.navigation_top_overview, 0);
        // its date line starts hidden; DAY_OF_MONTH is never 0, so the next viewport change sets it
        aDateDay = 0;

        // zeit knopf initialisieren
        final View aTopTime = this.findViewById(R.id.navigation_button_time);
        if (aTopTime != null) {
            // Wired here because setupLayout has just inflated a fresh top navigation containing
            // this button.
            aTopTime.setOnClickListener(v -> onToggleTime(v));
        }

        // vollbild-icon und zoom-action entsprechend anpassen
        final View aTopFullscreen;
        if ((aTopFullscreen = this.findViewById(R.id.rasterFullScreen)) != null) {
            aTopFullscreen.setSelected(false);
            aTopFullscreen.setVisibility(View.GONE);
        }

        // navigation einblenden
        final View aTopNavigationOuter;
        if ((aTopNavigationOuter = this.findViewById(R.id.nav_top_outer)) != null) {
            aTopNavigationOuter.setVisibility(View.VISIBLE);
        }
        final View aTopNavigationInner;
        if ((aTopNavigationInner = this.findViewById(R.id.nav_top_inner)) != null) {
            aTopNavigationInner.setVisibility(View.VISIBLE);
        }
        final View aBottomNav;
        if ((aBottomNav = this.findViewById(R.id.nav_bottom)) != null) {
            // Clearing the tag marks normal mode for the next onZoomClicked.
            aBottomNav.setTag(null);
            aBottomNav.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handles the two ad slots ad0 and ad1 the same way. With a subscription the slot is emptied
     * and hidden. Otherwise an ad is only created when the slot's tag is not yet this activity, so
     * repeated resumes do not stack ad views. onPause clears the tag, so every resume after a
     * pause builds a fresh ad.
     */
    protected void onResume() {

        // ads anzeigen
        final View aAdsBottom0 = this.findViewById(R.id.ad0);
        if (aAdsBottom0 instanceof ViewGroup) {

            // ads anzeigen
            if (Application.hasSubscription(this)) {
                ((ViewGroup) aAdsBottom0).removeAllViews();
                aAdsBottom0.setVisibility(View.GONE);
                aAdsBottom0.setTag(null);
            } else if (aAdsBottom0.getTag() != this) {
                aAdsBottom0.setTag(this);
                aAdsBottom0.setVisibility(View.VISIBLE);
                // The second argument is the slot index, 0 here and 1 for ad1. If the factory
                // returns no view, the slot is hidden again.
                final View aAdView = AdsFactory.createView(this, 0, 196640 | AdsFactory.VIEW_TYPE_OVERVIEW, null, null);
                if (aAdView != null) {
                    ((ViewGroup) aAdsBottom0).addView(aAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    aAdsBottom0.setVisibility(View.GONE);
                }
            }

        }
        final View aAdsBottom1 = this.findViewById(R.id.ad1);
        if (aAdsBottom1 instanceof ViewGroup) {

            // ads anzeigen
            if (Application.hasSubscription(this)) {
                ((ViewGroup) aAdsBottom1).removeAllViews();
                aAdsBottom1.setVisibility(View.GONE);
                aAdsBottom1.setTag(null);
            } else if (aAdsBottom1.getTag() != this) {
                aAdsBottom1.setTag(this);
                aAdsBottom1.setVisibility(View.VISIBLE);
                final View aAdView = AdsFactory.createView(this, 1, 196640 | AdsFactory.VIEW_TYPE_OVERVIEW, null, null);
                if (aAdView != null) {
                    ((ViewGroup) aAdsBottom1).addView(aAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    aAdsBottom1.setVisibility(View.GONE);
                }
            }

        }
        if (aMatrixView != null) {
            // Detaches the cursor from the view; onRefresh hands it back at the end through
            // setMatrixCursor.
            aMatrixView.setMatrixCursor(null);
        }

        // und erst nun die ui aktualisieren
        super.onResume();

    }

    /**
     * Empties and hides both ad slots and clears their tags, which lets onResume create new ads.
     */
    protected void onPause() {
        super.onPause();

        // ads entfernen
        final View aAdsBottom0 = this.findViewById(R.id.ad0);
        if (aAdsBottom0 instanceof ViewGroup) {
            ((ViewGroup) aAdsBottom0).removeAllViews();
            aAdsBottom0.setTag(null);
            aAdsBottom0.setVisibility(View.GONE);
        }
        final View aAdsBottom1 = this.findViewById(R.id.ad1);
        if (aAdsBottom1 instanceof ViewGroup) {
            ((ViewGroup) aAdsBottom1).removeAllViews();
            aAdsBottom1.setTag(null);
            aAdsBottom1.setVisibility(View.GONE);
        }

    }

    /**
     * Puts fragment_matrix into the main frame, keeps the matrix view, installs the broadcast
     * click handlers and supplies the channel-group and time adapters. If the found view is not a
     * BroadcastMatrixView, aMatrixView keeps its earlier value.
     */
    protected void setupLayout() {

        // layout setzen
        super.setupLayout();
        setMainFrame(R.layout.fragment_matrix);

        // matrixview holen
        final View aMatrix;
        if ((aMatrix = this.findViewById(de.gong.base.R.id.matrix)) instanceof BroadcastMatrixView) {
            aMatrixView = (BroadcastMatrixView) aMatrix;
        }
        if (aMatrixView != null) {
            aMatrixView.setOnBroadcastClickListener(new OnBroadcastClickListener() {

                // Looks the broadcast up by id. When no program data came with the click and the
                // broadcast has a channel id other than 0, program data is loaded for that channel
                // at the broadcast's time. An unknown broadcast or channel still opens the detail
                // view, with channel id 0 and no streaming flag. The click is always reported as
                // handled.
                public boolean onBroadcastClicked(final long theBroadcastId, BroadcastDataNG theProgram, final View theCaller) {

                    // finde die sendung
                    final BroadcastNG aBroadcast = BroadcastFactoryNG.findBroadcastFast(theBroadcastId);
                    if (theProgram == null && aBroadcast != null && aBroadcast.channelId != 0) {
                        theProgram = BroadcastDataNG.obtainProgramByStation(aBroadcast.time, false, false, aBroadcast.channelId);
                    }

                    // startet die detailansicht
                    final Channel aChannel;
                    final ShortBroadcastInfo aInfo;
                    if (aBroadcast != null) {
                        aChannel = AbstractSession.getChannelById(aBroadcast.channelId);
                    } else {
                        aChannel = null;
                    }
                    aInfo = ShortBroadcastInfo.buildFrom(
                        theBroadcastId,
                        aChannel != null ? aChannel.mId : 0,
                        aChannel != null ? aChannel.isStreaming : false
                    );
                    ProgramDetailActivity.startActivity(BroadcastMatrixActivity.this, aInfo, theProgram, true);

                    // fertsch
                    return true;

                }

                // A found broadcast is remembered and the long click is consumed; for an unknown
                // id false is returned, so the view can treat the event as unhandled.
                public boolean onBroadcastLongClicked(final long theBroadcastId, final BroadcastDataNG theProgram, final View theCaller) {
                    // finde die sendung
                    final BroadcastNG aBroadcast;
                    if ((aBroadcast = BroadcastFactoryNG.findBroadcastFast(theBroadcastId)) == null) {
                        ;
                    } else {
                        onBroadcastRemember(aBroadcast);
                        return true;
                    }

                    // nicht behandelt
                    return false;
                }

            });
        }

        // channels
        aChannelGroupsAdapter = new MatrixCurrentChannelGroupRecyclerAdapter();
        ((MatrixCurrentChannelGroupRecyclerAdapter) aChannelGroupsAdapter).setOnMaximizeClickListener(() -> onZoomClicked(null));

        // zeit
        aTimeAdapter = new TimeStreamingRecyclerAdapter() {
            // Left empty so time picks do not change the time adapter; the matrix itself scrolls
            // to times.
            public void setSelectedTime(final Time theTime) {
                ; // nichts tun, wir handeln die zeitänderung innerhalb der matrix
            }
        };

    }

    /**
     * Resolves the time to show, builds the query, creates or updates the cursor and positions its
     * viewport, then sets the title and tracking path and refreshes the date subtitle.
     */
    public void onRefresh() {

        // über den intent laden
        final int aCategoryId = this.getIntent().getIntExtra("channelgroup", -1);
        // The intent extra is -1 when no group was passed.
        final ChannelGroup aCategory = AbstractSession.getInstance().getCurrentChannelGroup(aCategoryId);

        // streaming kategorie wurde selektiert?
        if (aCategory != null && aCategory.isStreaming) {
            // For a streaming group the group and time extras are dropped and the hint set to now.
            // With time and timeUsed gone, the time lookup below falls through to the current
            // minute.
            AbstractApplication.setStreamChannelGroupWasSelected(this, aCategoryId);
            this.getIntent().removeExtra("channelgroup");
            this.getIntent().removeExtra("time");
            this.getIntent().removeExtra("timeUsed");
            this.getIntent().putExtra("timeHint", Time.Now.ordinal());
        }

        // alle channels laden
        super.onRefresh();

        // das derzeitig angezeigte aktualisieren
        final ChannelGroup aChannelGroup = getCurrentChannelGroup();

        // zeit aus dem intent anspringen?
        boolean aFixTime = false;

        // sieht es gut aus?
        if (aMatrixView != null) {

            // anfrage aufbauen und updatable schicken
            final BroadcastDataQuery.Builder aQuery = new BroadcastDataQuery.Builder();
            if (aMatrixCursor != null) {
                // Starts from the existing query so its other settings survive; only time and
                // channel group are replaced.
                aQuery.setQuery(aMatrixCursor.getQuery());
            }

            // intent prüfen
            final Intent aIntent = getIntent();
            // Order of precedence: timeUsed is a time already applied and causes no jump; time is
            // an explicit request and sets aFixTime; with neither, the current time rounded down
            // to the minute is used, so a value of 125 s becomes 125 - 5 = 120. aFixTime stays
            // true in that last case too, so the view jumps to now.
            int aTime = aIntent.getIntExtra("timeUsed", -1);
            if (aTime == -1) {
                aTime = aIntent.getIntExtra("time", -1);
                aFixTime = true;
            }
            if (aTime == -1) {
                final int aNow = (int) (System.currentTimeMillis() / 1000);
                aTime = aNow - (aNow % 60);
                aIntent.putExtra("timeUsed", aTime);
                aIntent.putExtra("timeHint", Time.Now.ordinal());
            } else {
                // Recording the applied time as timeUsed makes the next refresh take the first
                // branch and not jump again.
                aIntent.putExtra("timeUsed", aTime);
            }
            aQuery.setTime(aTime, true);
            aQuery.setChannelGroup(aChannelGroup);

            // cursor anlegen oder aktualisieren
            if (aMatrixCursor == null) {
                aMatrixCursor = aQuery.build().createMatrixCursor();
                aMatrixCursor.addOnViewPortPositionChangedListener(this);
                aMatrixCursor.addOnErrorListener(this);
            } else {
                aMatrixCursor.updateQuery(aQuery.build());
            }

            // soll eine position wiederhergestellt werden?
            if (aMatrixAnchor != null) {
                // A remembered anchor overrides both the time jump and aMoveUp, and is used only
                // once.
                aFixTime = false;
                aMoveUp = false;
                aMatrixCursor.moveViewPortTo(aMatrixAnchor); // position wieder herstellen
                aMatrixAnchor = null;
            }

            // zur zeit springen?
            if (aFixTime) {
                // Bit 1 is always passed and bit 2 only when aMoveUp is set; aMoveUp is then
                // cleared so the block below does not move the viewport a second time.
                aMatrixCursor.moveViewPortToTime(aTime, (aMoveUp ? 2 : 0) | 1); // nur den zeitstempel wiederherstellen
                aMoveUp = false;
            }

            // ansonsten die position neu wiederherstellen?
            if (aMoveUp) {
                aMoveUp = false;
                // Reached only when aMoveUp is still set, i.e. without an anchor or a time jump;
                // the viewport is moved to its own current position with flag 0.
                aMatrixCursor.moveViewPortTo(aMatrixCursor.getPrimaryViewPortPosition(), 0); // position wieder herstellen
            }

            // ins widget setzen
            aMatrixView.setMatrixCursor(aMatrixCursor);

        }

        // nun den kopfbereich setzen
        if (aChannelGroup != null) {
            if (Session.getInstance().isCurrentUserChannelGroups()) {
                if (aChannelGroup == ChannelGroup.ALL_USER) {
                    trackCurrentPageView("Übersicht/SenderGruppe/Alle meine Sender");
                } else {
                    trackCurrentPageView("Übersicht/SenderGruppe/Meine Sender");
                }
            } else {
                // Falls back to the group id in the tracking path when the group has no clean
                // name.
                trackCurrentPageView("Übersicht/Sendergruppe/" + ((aChannelGroup.getNameClean() != null) ? aChannelGroup.getNameClean() : aChannelGroup.getId()));
            }
            setPrimaryTitle(aChannelGroup.getNameClean());
        } else {
            trackCurrentPageView("Übersicht");
            setPrimaryTitle(null);
        }

        // dann erzeugen wir das nun
        onViewPortPositionChanged();

    }

    protected void onSaveInstanceState(final Bundle theSaver) {
        super.onSaveInstanceState(theSaver);

        // abfrage speichern
        if (aMatrixCursor != null) {
            // Both the query and an anchor of the current viewport are stored, so
            // onRestoreInstanceState can rebuild the cursor at the same place.
            theSaver.putParcelable(SAVE_MATRIX_QUERY, aMatrixCursor.getQuery());
            theSaver.putParcelable(SAVE_MATRIX_ANCHOR, aMatrixCursor.createAnchor());
        }

    }

    protected void onRestoreInstanceState(final Bundle theSaver) {
        super.onRestoreInstanceState(theSaver);
        // The bundle needs the class loader of the query classes to unmarshal these Parcelables.
        theSaver.setClassLoader(BroadcastDataQuery.class.getClassLoader());

        // abfrage laden
        final BroadcastDataQuery aQuery = theSaver.getParcelable(SAVE_MATRIX_QUERY);
        final ICursorAnchor aAnchor = theSaver.getParcelable(SAVE_MATRIX_ANCHOR);

        // anfrage wiederherstellen
        if (aQuery != null) {
            // Same create-or-update logic as in onRefresh. The restored anchor is applied right
            // away, and aMatrixAnchor is cleared so an older anchor cannot move the viewport again
            // on the next refresh.
            if (aMatrixCursor == null) {
                aMatrixCursor = aQuery.createMatrixCursor();
                aMatrixCursor.addOnViewPortPositionChangedListener(this);
                aMatrixCursor.addOnErrorListener(this);
            } else {
                aMatrixCursor.updateQuery(aQuery);
            }

            // an der stelle sein
            if (aAnchor != null) {
                aMatrixCursor.moveViewPortTo(aAnchor);
            }
            aMatrixAnchor = null;
        }
    }

    /**
     * Reselecting the screen that is already shown resets it: with all time extras gone, onRefresh
     * falls to the current minute with aFixTime set, and together with aMoveUp it calls
     * moveViewPortToTime(now, 3).
     */
    public void onShowKlackView(final int theKlackView) {
        super.onShowKlackView(theKlackView);

        // nochmals anzeigen tun wir nur, wenn wir gerade diese view sind
        if (theKlackView == getCurrentKlackView()) {

            // filter entfernen
            final Intent aIntent = getIntent();
            aIntent.removeExtra("genre");
            aIntent.removeExtra("channelgroup");
            aIntent.removeExtra("time");
            aIntent.removeExtra("timeUsed");
            aIntent.removeExtra("timeHint");
            hideFloating();

            // anzeige neu laden
            aMoveUp = true;
            doRefresh();

        }

    }

    protected void onStart() {
        super.onStart();

        // am cursor zuhören
        if (aMatrixCursor != null) {
            // Mirrors onStop, which removes both listeners.
            aMatrixCursor.addOnViewPortPositionChangedListener(this);
            aMatrixCursor.addOnErrorListener(this);
        }

    }

    protected void onStop() {
        super.onStop();

        // am cursor nicht mehr zuhören
        if (aMatrixCursor != null) {
            aMatrixCursor.removeOnErrorListener(this);
            aMatrixCursor.removeOnViewPortPositionChangedListener(this);
        }

        // position merken
        if (aMatrixCursor != null) {
            // Captured after the listeners are removed; the next onRefresh restores this position.
            aMatrixAnchor = aMatrixCursor.createAnchor();
        }

    }

    public void onViewPortPositionChanged() {

        // die zeit in der mitte des viewports holen
        final int aTime = aMatrixCursor.getTimeAt(aMatrixCursor.getPrimaryViewPortPosition() + (aMatrixCursor.getPrimaryViewPortSize() / 2) + (aMatrixView == null ? 0 : aMatrixView.getHourPositionShift()));

        // eigene calendar holen
        final Calendar aCalendar = BroadcastFactoryNG.getLocalCalendar();
        aCalendar.setTimeInMillis(System.currentTimeMillis());
        final int aToday = aCalendar.get(Calendar.DAY_OF_YEAR);
        aCalendar.setTimeInMillis((long) aTime * 1000);

        // nur ändern, wenn datum sich geändert hat
        final int aDay = aCalendar.get(Calendar.DAY_OF_MONTH);
        final int aMonth = aCalendar.get(Calendar.MONTH);
        // Today's day-of-year is compared as well, so the title is rebuilt when the current date
        // changes even though the viewed date does not. aDateDay starts at 0 and is reset to 0 by
        // doNormalScreen, which forces the first update.
        if ((aDay != aDateDay) || (aMonth != aDateMonth) || (aToday != aDateToday)) {
            aDateDay = aDay;
            aDateMonth = aMonth;
            aDateToday = aToday;
            setSecondaryTitle(formatDate(aTime));
        }

    }

    /* ===================================================================== */
    /* uhrzeit-highlighter stuff                                             */
    /* ===================================================================== */

    protected int getCurrentUsedTime() {

        // den viewport nutzen
        if (aMatrixCursor != null) {
            return aMatrixCursor.getTimeAt(aMatrixCursor.getPrimaryViewPortPosition() + (aMatrixCursor.getPrimaryViewPortSize() / 2) + (aMatrixView == null ? 0 : aMatrixView.getHourPositionShift()));
        }

        // intent nutzen
        return super.getCurrentUsedTime();

    }

    public void onError(final String theExceptionMessage) {

        // netzwerk fehler?
        if (NetworkDownActivity.startActivityIfDown(this)) {
            return;
        }

        // fehler ausgeben
        setShortMessage(TextUtils.isEmpty(theExceptionMessage) ? "Es ist ein Fehler aufgetreten" : theExceptionMessage);

    }

    protected int getCurrentKlackView() {
        return SCREEN_TYPE_OVERVIEW;
    }

}
