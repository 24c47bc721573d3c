/*
 * Base activity for the phone screens. It inflates the shared main layout, wires the left
 * navigation drawer and the genre, time, channel-group and date drop-down drawers, and keeps each
 * screen's filter state (time, time hint, channel group, genre, channel, search terms) as extras
 * on the activity's own Intent. Selection handlers edit those extras and then either call
 * doRefresh on the current screen or start another screen with an intent from createIntent, which
 * copies the time and search extras of the calling activity. onRefresh reads the extras back to
 * update labels, drawer selections, login buttons and toggles. Login, logout, registration and
 * remembering a broadcast run in activities started for result, whose answers onActivityResult
 * routes by request code. Main-frame content is cached per layout resource id so that screen
 * switches re-attach views instead of inflating them again.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import de.gong.base.R;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.app.ExitActivity;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.gong.ui.MenuView;
import de.evlator.gong.ui.WebView;
import de.evlator.klack.model.GenreAdapter;
import de.evlator.klack.model.TimeAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.DateTimePickerNG;
import de.evlator.text.style.ColorSpan;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.ui.DateTimePickerView;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewParkingUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses hook in through setupLayout(), which onCreate calls right after the shared main
 * layout is set; the drawer views are looked up later, in onPostCreate.
 */
public abstract class AbstractPhoneKlackActivity extends AbstractKlackActivity {

    /**
     * Intent extra keys for the filter state. Time extras hold Unix seconds as int, the time hint
     * and the klack view hold enum ordinals, and channel group ids are stored as shorts.
     */
    static final String EXTRA_TIME_IN_SECONDS = "time";
    /**
     * The time a screen actually shows. onRefresh fills it with the current minute when neither it
     * nor EXTRA_TIME_IN_SECONDS is set; the time, genre and channel handlers remove it so the next
     * refresh derives it again.
     */
    static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
    static final String EXTRA_TIME_HINT = "timeHint";
    static final String EXTRA_CHANNELGROUP = "channelgroup";
    static final String EXTRA_CHANNEL = "channel";
    static final String EXTRA_GENRE = "genre";
    static final String EXTRA_KLACKVIEW = "klackview";
    static final String EXTRA_FROM_EXTERN = "fromExtern";
    static final String EXTRA_HIGHLIGHTS_TIME_IN_SECONDS = "highlightsTime";
    /**
     * Free-text search over all fields. When present, createIntent copies it instead of the
     * separate title, description and actor terms.
     */
    static final String EXTRA_SEARCH_ALL = "searchAll";
    static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
    static final String EXTRA_SEARCH_TITLE = "searchTitle";
    static final String EXTRA_SEARCH_ACTOR = "searchActor";
    static final String EXTRA_SEARCH_USER = "searchUser";
    static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";
    /**
     * Result and request extras of the login flow: the message shown after login, a parcelable
     * target Intent that LoginActivity starts once login succeeds, and the username that fills the
     * login field after registration.
     */
    static final String EXTRA_LOGIN_MESSAGE = "loginMessage";
    static final String EXTRA_TARGET = "loginTarget";
    static final String EXTRA_USERNAME = "loginUsername";

    /**
     * Date and time patterns for android.text.format.DateFormat. "d.M." prints day and month
     * without zero padding, so the 5th of March becomes "5.3.".
     */
    static final String FILTER_FORMAT_DATE = "yyyy-MM-dd";
    static final String FILTER_FORMAT_TIME = "kk:mm";
    static final String STRING_FORMAT_TIME = "kk:mm";
    static final String STRING_FORMAT_DATE3 = "d.M.";
    /**
     * Lower bound that onQuickSearchSubmit checks after it has discounted '*' and space
     * characters.
     */
    static final int MIN_SEARCH_TEXT_LENGTH = 2;

    /**
     * Same as the three-argument form with the caller's current klack view carried over.
     */
    static Intent createIntent(final Context context, final Class<? extends Activity> activity) {
        return createIntent(context, activity, true);
    }

    /**
     * Builds an intent for another screen of this app. setPackage keeps resolution inside this
     * package. When the context is an Activity, the time, time hint, channel group and search
     * extras of its intent are copied, so the target opens with the same filter. Genre and channel
     * are not copied. Example: a caller intent with time=1700000100, searchAll="krimi" and
     * searchTitle="x" yields an intent with time and searchAll only, because searchAll suppresses
     * the separate search terms.
     */
    static Intent createIntent(final Context context, final Class<? extends Activity> activity, final boolean aUseCurrentKlackView) {
        final Intent intent = new Intent(context, activity);
        intent.setPackage(context.getPackageName());
        //noinspection ConstantConditions
        if (context instanceof Activity) {
            final Intent xIntent = ((Activity) context).getIntent();
            if (xIntent != null) {
                // Each extra is copied only when present, so the target falls back to its own
                // defaults for values the caller never set.
                if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS)) {
                    int xTime = xIntent.getIntExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, -1);
                    intent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, xTime);
                }
                if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT)) {
                    int xTimeHint = xIntent.getIntExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, -1);
                    intent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, xTimeHint);
                }
                if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_CHANNELGROUP)) {
                    short xChannelGroup = xIntent.getShortExtra(AbstractPhoneKlackActivity.EXTRA_CHANNELGROUP, (short) -1);
                    intent.putExtra(AbstractPhoneKlackActivity.EXTRA_CHANNELGROUP, xChannelGroup);
                }
                // The combined search term and the separate field terms exclude each other in the
                // copy; the separate ones are taken only when no combined term exists.
                if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_ALL)) {
                    String xSearchAll = xIntent.getStringExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_ALL);
                    intent.putExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_ALL, xSearchAll);
                } else {
                    if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_TITLE)) {
                        String xSearchTitle = xIntent.getStringExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_TITLE);
                        intent.putExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_TITLE, xSearchTitle);
                    }
                    if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_DESCRIPTION)) {
                        String xSearchDescription = xIntent.getStringExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_DESCRIPTION);
                        intent.putExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_DESCRIPTION, xSearchDescription);
                    }
                    if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_ACTOR)) {
                        String xSearchActor = xIntent.getStringExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_ACTOR);
                        intent.putExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_ACTOR, xSearchActor);
                    }
                }
                if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_USER)) {
                    boolean xSearchUser = xIntent.getBooleanExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_USER, false);
                    intent.putExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_USER, xSearchUser);
                }
                if (xIntent.hasExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_CHANNELGROUP)) {
                    short xSearchChannelGroup = xIntent.getShortExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_CHANNELGROUP, (short) -1);
                    intent.putExtra(AbstractPhoneKlackActivity.EXTRA_SEARCH_CHANNELGROUP, xSearchChannelGroup);
                }
            }
        }

        // The view is stored as its ordinal, which getCurrentKlackView in the started activity
        // maps back. onShowKlackView passes false so the target does not inherit the caller's
        // view.
        if (aUseCurrentKlackView && context instanceof AbstractKlackActivity) {
            KlackViewEnum currentKlackView = ((AbstractKlackActivity) context).getCurrentKlackView();
            if (currentKlackView != null) {
                intent.putExtra(EXTRA_KLACKVIEW, currentKlackView.ordinal());
            }
        }
        return intent;
    }

    /**
     * Maps a KlackViewEnum ordinal to the screen that shows it. Entries not assigned in the static
     * block stay null, and onShowKlackView returns without action for them. The entry at klack
     * also identifies the programme listing in onGenreSelected and onChannelSelected.
     */
    protected static final Class<? extends Activity> sActivityClasses[] = new Class[KlackViewEnum.values().length];

    static {
        sActivityClasses[KlackViewEnum.klack.ordinal()] = ProgramListingActivity.class;
        sActivityClasses[KlackViewEnum.sender.ordinal()] = ChannelsActivity.class;
        sActivityClasses[KlackViewEnum.highlights.ordinal()] = HighlightsActivity.class;
        sActivityClasses[KlackViewEnum.impressum.ordinal()] = InfoActivity.class;
        sActivityClasses[KlackViewEnum.tvplaner.ordinal()] = TVPlanerListingActivity.class;
        sActivityClasses[KlackViewEnum.search.ordinal()] = SearchActivity.class;
        sActivityClasses[KlackViewEnum.overview.ordinal()] = BroadcastMatrixActivity.class;
        sActivityClasses[KlackViewEnum.myklack.ordinal()] = SettingsActivity.class;
    }

    protected static final Class<? extends Activity> sSearchResultActivityClass = SearchResultListingActivity.class;

    /**
     * Disconnected in onStop when set; any throwable from the disconnect is only logged.
     */
    private GoogleApiClient aGoogleApiClient;
    /**
     * True between onStart and onStop.
     */
    private boolean aGoogleApiIndexUnblocked;

    /**
     * The genre list gets its adapter only when the genre drawer is opened in onToggleGenres, and
     * onStop detaches it again.
     */
    protected RecyclerView aGenreRecyclerView;

    protected DrawerView aDrawerViewGenres;
    protected DrawerView aDrawerViewTime;
    protected DrawerView aDrawerViewChannelGroups;
    protected DrawerView aDrawerViewDate;
    protected GenreAdapter aGenreAdapter;

    /**
     * When true, onLoginSubmit sends the password held by the session instead of the text in the
     * password field.
     */
    protected boolean aHasOldPassword;

    /**
     * Spans created lazily on first use and then reused for every formatted string of this
     * activity.
     */
    private Object aDateSpanTime;
    private Object aDateSpanDay;

    private DrawerLayout aDrawerLayout;
    private View aDrawerNavigation;

    /**
     * Holds the main-frame views parked in onStop when the activity is not finishing; onStart
     * restores them and clears the field.
     */
    private ViewParkingUtils.ViewParkData aParkData;

    /**
     * Maps a main-frame layout resource id to the top-level views it inflated, so setupLayout can
     * re-attach them later instead of inflating again. Cleared in onDestroy.
     */
    private SparseArray<View[]> mResources = new SparseArray<View[]>();

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_FIRST = 0;
    static final int REQUEST_CODE_LOGIN = 1;
    static final int REQUEST_CODE_LOGIN_NEEDED = 2;
    static final int REQUEST_CODE_LOGOUT = 3;
    static final int REQUEST_CODE_REGISTER = 4;
    static final int REQUEST_CODE_REMEMBER = 5;
    static final int REQUEST_CODE_LAST = REQUEST_CODE_REMEMBER;

    /**
     * Returns null when the layout has no mainframe view or it is not a ViewGroup.
     */
    protected ViewGroup getMainFrame() {
        final View xMainFrame = findViewById(R.id.mainframe);
        return (xMainFrame instanceof ViewGroup) ? (ViewGroup) xMainFrame : null;
    }

    /**
     * Replaces the main-frame content by a fresh inflation. Unlike setupLayout(int, int) it
     * bypasses the mResources cache. Without a main frame nothing is inflated and null is
     * returned.
     */
    protected ViewGroup setMainFrame(final int aResourceId) {

        final ViewGroup xMainFrame = getMainFrame();

        if (xMainFrame != null) {
            xMainFrame.removeAllViews();
            View.inflate(this, aResourceId, xMainFrame);
        }

        return xMainFrame;
    }

    /**
     * Default does nothing; onCreate calls it after setContentView, so an override can rely on the
     * main layout being present.
     */
    protected void setupLayout() {
    }

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {

        super.onCreate(aSavedInstanceState);

        // Registers the phone callback on the shared web view client singleton, so this runs again
        // for every activity of this type that is created.
        GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

        setContentView(evlator.klack.phone.R.layout.main);

        setupLayout();

        final View contentView = findViewById(evlator.klack.phone.R.id.root);

        // Below Android N the layout changes are watched to guess whether the soft keyboard is
        // shown, by comparing the window's decor view with the root content height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // determine the magic factor to check for the software keyboard
                    final Window xWindow = getWindow();
                    if (xWindow != null) {
                        final View xDecorView = xWindow.getDecorView();
                        if (xDecorView != null) {
                            final int xWindowHeight = xDecorView.getHeight();
                            final int xContentHeight = contentView.getHeight();
                            // Both views report height 0 until they are measured; those passes are
                            // skipped so the difference is not misread.
                            if (xWindowHeight != 0 && xContentHeight != 0) {
                                final View xNavigation = findViewById(R.id.navigation);
                                // a tagged navigation handles the soft keyboard itself
                                if (xNavigation != null && xNavigation.getTag() == null) {
                                    // A difference above 150dp counts as an open keyboard. Example
                                    // at density 3: 150dp is 450px, so a decor view of 1920px over
                                    // content of 1100px (difference 820) hides the navigation.
                                    if (xWindowHeight - xContentHeight > MetricUtil.dpToPx(150.0F, AbstractPhoneKlackActivity.this)) {
                                        if (xNavigation.getVisibility() != View.GONE) {
                                            xNavigation.setVisibility(View.GONE);
                                            xNavigation.requestLayout();
                                            // The short message view is laid out again as well,
                                            // since the space the navigation took is now free.
                                            final View xShortMessage = findViewById(R.id.shortmessage);
                                            if (xShortMessage != null) {
                                                xShortMessage.requestLayout();
                                            }
                                        }
                                    } else {
                                        if (xNavigation.getVisibility() != View.VISIBLE) {
                                            // With the keyboard gone, focus leaves the main frame,
                                            // and the navigation is shown in a posted runnable, so
                                            // the visibility change happens after this layout
                                            // callback rather than inside it.
                                            SoftInputUtil.clearFocus(findViewById(R.id.mainframe));
                                            xNavigation.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The navigation view is looked up again when the
                                                    // runnable runs.
                                                    findViewById(R.id.navigation).setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        final View xGenreRecyclerView = findViewById(evlator.klack.phone.R.id.recyclerViewGenres);
        if (xGenreRecyclerView instanceof RecyclerView) {

            aGenreRecyclerView = (RecyclerView) xGenreRecyclerView;
            // Fixed size and no item animator, so selection changes in the genre list redraw
            // without animation.
            aGenreRecyclerView.setHasFixedSize(true);
            aGenreRecyclerView.setItemAnimator(null);

            aGenreAdapter = new GenreAdapter();
            aGenreAdapter.setOnGenreClickListener(new GenreAdapter.OnGenreClickListener() {
                public void onGenreClicked(final short aId) {
                    // A click passes only the genre id; the Genre is looked up in the session
                    // before onGenreSelected applies it to the intent.
                    onGenreSelected(AbstractSession.getGenreById(aId));
                }
            });
        }
    }

    @Override
    protected void onPostCreate(final Bundle aSavedInstanceState) {
        super.onPostCreate(aSavedInstanceState);

        // Drawer views are looked up here rather than in onCreate, so views that subclasses add
        // while creating are already in place.
        aDrawerViewGenres = (DrawerView) findViewById(evlator.klack.phone.R.id.menu_genres);
        aDrawerViewChannelGroups = (DrawerView) findViewById(evlator.klack.phone.R.id.klack_channelgroups);
        aDrawerViewTime = (DrawerView) findViewById(evlator.klack.phone.R.id.klack_time);
        aDrawerViewDate = (DrawerView) findViewById(evlator.klack.phone.R.id.klack_date);

        aDrawerLayout = (DrawerLayout) findViewById(evlator.klack.phone.R.id.nav_left);
        aDrawerNavigation = aDrawerLayout.findViewById(evlator.klack.phone.R.id.navigationbar_left);

        // The menu button toggles the left navigation drawer.
        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                    aDrawerLayout.closeDrawer(aDrawerNavigation);
                } else {
                    aDrawerLayout.openDrawer(aDrawerNavigation);
                }
            }
        });

        // Keeps the drop-down drawers from staying open behind the navigation drawer.
        // onDrawerSlide reports false from isDrawerOpen until the drawer is fully open, so the
        // drop-downs close as soon as a drag starts.
        final DrawerLayout.SimpleDrawerListener xSimpleDrawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(final View drawerView) {
                closeDrawerViews();
            }

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {
                if (!aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                    closeDrawerViews();
                }
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                // Only the navigation drawer is reset on close: its scroll goes back to the top,
                // and the quick search text is cleared with the keyboard hidden, so the next
                // opening starts from a blank state.
                if (drawerView == aDrawerNavigation) {

                    final View xViewScrollView = ViewUtil.findViewByClass(drawerView, ScrollView.class);
                    if (xViewScrollView != null) {
                        ((ScrollView) xViewScrollView).scrollTo(0, 0);
                    }

                    final View xViewQuickSearch = drawerView.findViewById(evlator.klack.base.R.id.quicksearch);
                    if (xViewQuickSearch instanceof TextView) {
                        ((TextView) xViewQuickSearch).setText("");
                        SoftInputUtil.hideSoftKeyboard(xViewQuickSearch);
                    }

                }
            }
        };

        aDrawerLayout.addDrawerListener(xSimpleDrawerListener);
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {

        final Intent xIntent = getIntent();
        if (xIntent.hasExtra(EXTRA_KLACKVIEW)) {
            int xKlackView = xIntent.getIntExtra(EXTRA_KLACKVIEW, -1);
            if (xKlackView >= 0 && xKlackView < KlackViewEnum.values().length) {
                return KlackViewEnum.values()[xKlackView];
            }
        }

        return null;
    }

    /**
     * View-argument variant for layout onClick attributes; it only forwards to onBackPressed().
     */
    public void onBackPressed(final View aview) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        if (aDrawerLayout != null && aDrawerNavigation != null) {
            if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                aDrawerLayout.closeDrawer(aDrawerNavigation);
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onRefresh() {

        final Intent xIntent = getIntent();
        final Session xSession = getSession();

        if (aGenreAdapter != null) {
            // -1 is passed when no genre extra exists.
            aGenreAdapter.setSelectedGenre(xIntent.getShortExtra(EXTRA_GENRE, (short) -1));
        }

        // Records whether the channel group was already fetched for the list, so the label below
        // does not call getCurrentChannelGroup a second time.
        boolean xSelected = false;
        ChannelGroup xChannelGroup = null;

        final AdapterView xListViewChannelGroups = ViewUtil.findViewByClass(findViewById(evlator.klack.phone.R.id.klack_channelgroups), AdapterView.class);
        if (xListViewChannelGroups != null) {
            final Adapter xAdapter = xListViewChannelGroups.getAdapter();
            if (xAdapter instanceof AbstractItemAdapter) {
                xSelected = true;
                xChannelGroup = getCurrentChannelGroup();
                if (xChannelGroup != null) {
                    // Selects the position the item adapter reports for the current group; with no
                    // current group the selection is cleared with INVALID_POSITION.
                    xListViewChannelGroups.setSelection(((AbstractItemAdapter) xAdapter).getItemPosition(xChannelGroup));
                } else {
                    xListViewChannelGroups.setSelection(AdapterView.INVALID_POSITION);
                }
            }
        }

        final TextView xTextViewChannelGroup = ViewUtil.findViewByClass(findViewById(evlator.klack.phone.R.id.textChannelGroupSelected), TextView.class);
        if (xTextViewChannelGroup != null) {
            if (!xSelected) {
                xChannelGroup = getCurrentChannelGroup();
            }
            if (xChannelGroup!=null) {
                xTextViewChannelGroup.setText(Helper.selectNotNull(new String[]{xChannelGroup.getNameClean(), ""}));
            } else {
                xTextViewChannelGroup.setText("");
            }
        }

        final TextView xTextViewDateTime = ViewUtil.findViewByClass(findViewById(evlator.klack.phone.R.id.textDateTimeSelected), TextView.class);
        if (xTextViewDateTime != null) {
            // The shown time is taken from the used-time extra, then from the requested time, and
            // otherwise from the clock floored to the minute. Example: clock 1700000123 gives
            // 1700000123 - 23 = 1700000100.
            int xUsedTime = xIntent.getIntExtra(EXTRA_TIME_IN_SECONDS_USED, -1);
            if (xUsedTime==-1) {
                xUsedTime = xIntent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
            }
            if (xUsedTime==-1) {
                int time = (int) (System.currentTimeMillis() / 1000L);
                time = (time - (time % 60)); // floor to 60 seconds
                xUsedTime = time;
                // Storing the computed minute with hint Now keeps later refreshes on the same
                // value until a handler removes the used-time extra.
                xIntent.putExtra(EXTRA_TIME_IN_SECONDS_USED, xUsedTime);
                xIntent.putExtra(EXTRA_TIME_HINT, Time.Now.ordinal());
            }
            int xTimeHintOrdinal = xIntent.getIntExtra(EXTRA_TIME_HINT, -1);
            // An ordinal of -1 means no hint, and null is passed to the formatter.
            Time xTimeHint = xTimeHintOrdinal!=-1?Time.values()[xTimeHintOrdinal]:null;
            xTextViewDateTime.setText(CalendarUtil.formatDayTimeSelection(this, xUsedTime, xTimeHint));
        }

        if (aDrawerViewTime!=null) {
            int xTimeHintOrdinal = xIntent.getIntExtra(EXTRA_TIME_HINT, -1);
            // Unlike the label above, a missing hint selects the Now entry of the time list.
            Time timeHint = xTimeHintOrdinal != -1 ? Time.values()[xTimeHintOrdinal] : Time.Now;
            int xIndex = timeHint != null?TimeAdapter.indexOf(timeHint):-1;
            AdapterView listView = ViewUtil.findViewByClass(aDrawerViewTime, AdapterView.class);
            if (listView!=null) {
                listView.setSelection(xIndex);
            }
        }

        // Only one of the login and logout buttons is visible at a time. bringToFront moves the
        // visible one to the top of its parent's drawing order.
        boolean xLoggedIn = xSession.hasSession();

        final View xNavigationLoginButton = findViewById(R.id.navigation_button_login);
        if (xNavigationLoginButton!=null) {
            if (xLoggedIn) {
                xNavigationLoginButton.setVisibility(View.GONE);
            } else {
                xNavigationLoginButton.setVisibility(View.VISIBLE);
                xNavigationLoginButton.bringToFront();
            }
        }

        final View xNavigationLogoutButton = findViewById(R.id.navigation_button_logout);
        if (xNavigationLogoutButton!=null) {
            if (xLoggedIn) {
                xNavigationLogoutButton.setVisibility(View.VISIBLE);
                xNavigationLogoutButton.bringToFront();
            } else {
                xNavigationLogoutButton.setVisibility(View.GONE);
            }
        }

        final View xCheckedTextViewChannelGroupMode = findViewById(R.id.navigation_button_channelgroup_mode);
        // The channel-group mode control is either a CompoundButton, which just gets checked, or a
        // TextView that shows an on/off text, a toggle background and a selected state.
        if (xCheckedTextViewChannelGroupMode instanceof CompoundButton) {
            ((CompoundButton) xCheckedTextViewChannelGroupMode).setChecked(xSession.isCurrentUserChannelGroups());
        } else if (xCheckedTextViewChannelGroupMode instanceof TextView) {
            if (xSession.isCurrentUserChannelGroups()) {
                ((TextView) xCheckedTextViewChannelGroupMode).setText("\u00A0an");
                xCheckedTextViewChannelGroupMode.setBackgroundResource(evlator.klack.base.R.drawable.ic_toggle_a);
            } else {
                ((TextView) xCheckedTextViewChannelGroupMode).setText("aus");
                xCheckedTextViewChannelGroupMode.setBackgroundResource(evlator.klack.base.R.drawable.ic_toggle_i);
            }
            xCheckedTextViewChannelGroupMode.setSelected(xSession.isCurrentUserChannelGroups());
        }

        final View xViewLeftBar = findViewById(evlator.klack.phone.R.id.navigationbar_left);
        if (xViewLeftBar != null) {
            // Left bar entries are found through their klackViewTag value. The subscription entry
            // shows only when subscriptions are supported.
            final View xSubscriptionItem = ViewUtil.findViewByTag(xViewLeftBar, R.id.klackViewTag, KlackViewEnum.subscription);
            if (xSubscriptionItem != null) {
                if (hasSubscriptionSupport()) {
                    xSubscriptionItem.setVisibility(View.VISIBLE);
                } else {
                    xSubscriptionItem.setVisibility(View.GONE);
                }
            }
            final View xAlarmItem = ViewUtil.findViewByTag(xViewLeftBar, R.id.klackViewTag, KlackViewEnum.alarm);
            if (xAlarmItem != null) {
                final View xAlarmIcon = ViewUtil.findViewByClass(xAlarmItem, ImageView.class);
                if (xAlarmIcon != null) {
                    // The alarm icon, checkable and toggle all reflect whether watch item
                    // notifications are enabled; onShowKlackView flips that setting for
                    // KlackViewEnum.alarm.
                    if (WatchItemManager.isNotificationEnabled(this)) {
                        ((ImageView) xAlarmIcon).setImageResource(evlator.klack.phone.R.drawable.navigation_button_alarm);
                    } else {
                        ((ImageView) xAlarmIcon).setImageResource(evlator.klack.phone.R.drawable.navigation_button_alarm_disabled);
                    }
                }
                final View xAlarmCheckable = ViewUtil.findViewByClass(xAlarmItem, CompoundButton.class);
                if (xAlarmCheckable != null) {
                    ((CompoundButton) xAlarmCheckable).setChecked(WatchItemManager.isNotificationEnabled(this));
                }

                final View xSubscriptionToggle = xAlarmItem.findViewById(R.id.item_toggle);
                if (WatchItemManager.isNotificationEnabled(this)) {
                    ((TextView) xSubscriptionToggle).setText("\u00A0an");
                    xSubscriptionToggle.setBackgroundResource(evlator.klack.base.R.drawable.ic_toggle_a);
                } else {
                    ((TextView) xSubscriptionToggle).setText("aus");
                    xSubscriptionToggle.setBackgroundResource(evlator.klack.base.R.drawable.ic_toggle_i);
                }
            }
        }

        final View xViewTopDefault = findViewById(evlator.klack.phone.R.id.navigation_top_default);
        if (xViewTopDefault != null) {
            // In the top bar the subscription offer is hidden once a subscription exists and the
            // running indicator is shown instead.
            final View xSubscriptionItem = ViewUtil.findViewByTag(xViewTopDefault, R.id.klackViewTag, KlackViewEnum.subscription);
            if (xSubscriptionItem != null) {
                if (hasSubscription()) {
                    xSubscriptionItem.setVisibility(View.GONE);
                } else if (hasSubscriptionSupport()) {
                    xSubscriptionItem.setVisibility(View.VISIBLE);
                } else {
                    xSubscriptionItem.setVisibility(View.GONE);
                }
            }
            final View xSubscriptionRunning = xViewTopDefault.findViewById(evlator.klack.phone.R.id.subscription_running);
            if (xSubscriptionRunning != null) {
                if (hasSubscription()) {
                    xSubscriptionRunning.setVisibility(View.VISIBLE);
                } else {
                    xSubscriptionRunning.setVisibility(View.GONE);
                }
            }
        }

        // rearrange runs with the current configuration before the superclass refresh.
        rearrange(getResources().getConfiguration());

        super.onRefresh();
    }

    @Override
    protected void onDestroy() {
        // Drops the cached main-frame views so they are not held after the activity is gone.
        mResources.clear();
        if (aParkData != null) {
            aParkData = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSessionStop() {
        // Web view caches are cleared when the session stops.
        WebView.clearCache(this);
        super.onSessionStop();
    }

    @Override
    public void onShowKlackView(final KlackViewEnum klackView) {

        if (klackView==KlackViewEnum.textscale) {

            onShowGlobalTextScale();
        } else if (klackView==KlackViewEnum.exit) {

            startActivity(ExitActivity.createIntent(this));
        } else if (klackView==KlackViewEnum.subscription) {

            hideFloating();
            startActivity(SettingsActivity.createSubscriptionIntent(this));
        } else if (klackView == KlackViewEnum.mychannels) {

            hideFloating();
            startActivity(SettingsActivity.createMyChannelsIntent(this));
        } else if (klackView == KlackViewEnum.profile) {

            hideFloating();
            startActivity(SettingsActivity.createProfileIntent(this));
        } else if (klackView == KlackViewEnum.startup) {

            hideFloating();
            startActivity(SettingsActivity.createStartupActivityIntent(this));
        } else if (klackView == KlackViewEnum.impressum) {

            hideFloating();
            startActivity(InfoActivity.createImprintIntent(this));
        } else if (klackView == KlackViewEnum.privacy) {

            hideFloating();
            startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
        } else if (klackView == KlackViewEnum.genres) {

            onToggleGenres(null);
        } else if (klackView == KlackViewEnum.alarm) {

            // Flips the notification setting and refreshes, so the alarm icon and toggle in
            // onRefresh pick up the new state.
            WatchItemManager.setNotificationEnabled(this, !WatchItemManager.isNotificationEnabled(this));
            doRefresh();
        } else if (klackView == KlackViewEnum.contact) {

            // The address has no subject, so onMailToClicked adds the app name, version and app
            // info before handing it on.
            onMailToClicked(null, "mailto:contact@tvguide.example");
            hideFloating();
        } else {

            final Class<? extends Activity> activityClass = sActivityClasses[klackView.ordinal()];
            if (activityClass == null) {
                return;
            }
            if (getClass() == activityClass) {
                if (aDrawerLayout!=null) aDrawerLayout.closeDrawers();
            } else if (Activity.class.isAssignableFrom(activityClass)) {
                hideFloating();
                startActivity(createIntent(this, activityClass.asSubclass(Activity.class), false));
            }
        }
    }

    /**
     * Layout click entry that opens the klack view of the startup activity configured in
     * Application.
     */
    public void onShowKlackView(final View aView) {

        final Application xApplication = (Application) getApplication();
        onShowKlackView(xApplication.getStartupActivity().klackView);
    }

    @Override
    protected void onSaveInstanceState(final Bundle aSavedInstanceState) {

        // The handlers edit the extras of getIntent() in place, so the whole extras bundle is
        // saved to bring the filter state through recreation.
        aSavedInstanceState.putParcelable("_intent_extras", getIntent().getExtras());
        super.onSaveInstanceState(aSavedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle aSavedInstanceState) {

        // Every current extra is removed before the saved ones are applied, so keys that were
        // absent when saving do not come back. getExtras returns a copy, so removing keys while
        // iterating it is fine.
        if (aSavedInstanceState.containsKey("_intent_extras")) {
            final Intent xIntent = getIntent();

            final Bundle xExtras = xIntent.getExtras();
            if (xExtras != null) {
                for (final String xKey : xExtras.keySet()) {
                    xIntent.removeExtra(xKey);
                }
            }

            final Bundle xMoreExtras = aSavedInstanceState.getParcelable("_intent_extras");
            if (xMoreExtras != null) {
                getIntent().putExtras(xMoreExtras);
            }
        }

        super.onRestoreInstanceState(aSavedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Puts back the main-frame views parked in onStop, then drops the reference so they are
        // restored only once.
        if (aParkData != null) {
            aParkData.restore();
            aParkData = null;
        }

        aGoogleApiIndexUnblocked = true;
        startAppIndex();
    }

    @Override
    protected void onStop() {
        // When the activity is only stopped, web loading is halted and the main frame parked for
        // onStart. When it is finishing, each web view loads about:blank instead, and nothing is
        // parked.
        if (!isFinishing()) {
            WebView.stopLoading(getMainFrame(), true);
            aParkData = ViewParkingUtils.parkView(getMainFrame());
        } else {
            for (final WebView xWebView : WebView.getWebViews(getMainFrame())) {
                WebView.loadUrl(xWebView, "about:blank", false);
            }
        }

        stopAppIndex();
        aGoogleApiIndexUnblocked = false;
        if (aGoogleApiClient != null) {
            try {
                aGoogleApiClient.disconnect();
            } catch (Throwable e) {
                Log.e(this, e);
            }
        }

        // The genre list loses its adapter here; onToggleGenres attaches it again the next time
        // the drawer opens.
        if (aGenreRecyclerView != null) {
            aGenreRecyclerView.setAdapter(null);
        }

        super.onStop();
    }

    private void startAppIndex() {
    }

    protected void stopAppIndex() {
    }

    protected void updateAppIndex(@NonNull final String aTitle, @NonNull @Size(min = 1) final String... aKeywords) {
    }

    /**
     * True once setupLayout has inflated the resource, whether or not its views are currently
     * attached.
     */
    protected boolean isInCache(final int aResourceId) {
        return mResources.get(aResourceId) != null;
    }

    /**
     * Returns the cached views only when every one of them still has a parent. An uncached id, an
     * empty array or a single detached view gives null. Example: a layout with two root views, one
     * of which was removed from the main frame, returns null.
     */
    protected View[] getOnScreen(final int aResourceId) {

        final View[] xViews = mResources.get(aResourceId);
        if (xViews != null && xViews.length > 0) {
            for (final View xView : xViews) {
                if (xView.getParent() == null) {
                    return null;
                }
            }
            return xViews;
        }
        return null;
    }

    protected boolean isOnScreen(final int aResourceId) {
        return getOnScreen(aResourceId) != null;
    }

    /**
     * Switches the main frame to another layout. An id of 0 leaves the content as it is, and -1
     * removes the old views without adding new ones. Any other id is inflated on first use and
     * cached; later calls re-attach the cached views.
     */
    protected void setupLayout(final int aNavigationTop, final int aMainFrameResourceId) {

        setNavigationTop(aNavigationTop);

        final ViewGroup xMainFrame = getMainFrame();

        if (aMainFrameResourceId != 0) {
            final View[] oldViews = ViewUtil.getViews(xMainFrame);
            View[] newViews = null;
            // The old views are captured before inflating, so they can be removed afterwards.
            if (aMainFrameResourceId != -1) {
                newViews = mResources.get(aMainFrameResourceId);

                if (newViews == null) {
                    // The inflation appends to the old children; passing the old child count makes
                    // the recorded array start after them, so only the new views are cached.
                    View.inflate(this, aMainFrameResourceId, xMainFrame);
                    newViews = ViewUtil.getViews(xMainFrame, (oldViews != null) ? oldViews.length : 0);
                    mResources.put(aMainFrameResourceId, newViews);
                } else if (!Arrays.equals(newViews, oldViews)) {
                    for (final View xResourceView : newViews) {
                        xMainFrame.addView(xResourceView);
                    }
                } else {
                    for (final View xResourceView : newViews) {
                        xResourceView.measure(View.MeasureSpec.makeMeasureSpec(xMainFrame.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(xMainFrame.getHeight(), View.MeasureSpec.EXACTLY));
                    }
                }
            }

            // Old views are removed only when they differ from the new set. The keyboard is hidden
            // and web loading is stopped first.
            if (oldViews != null && !Arrays.equals(oldViews, newViews)) {
                SoftInputUtil.hideSoftKeyboardRecursive(oldViews);
                for (final View oldView : oldViews) {
                    WebView.stopLoading(oldView, true);
                    xMainFrame.removeView(oldView);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aData) {
        switch (aRequestCode) {
            case AbstractPhoneKlackActivity.REQUEST_CODE_LOGIN:
                onHandleLoginResult(aResultCode, aData);
                break;
            case AbstractPhoneKlackActivity.REQUEST_CODE_LOGIN_NEEDED:
                onHandleLoginNeededResult(aResultCode, aData);
                break;
            case AbstractPhoneKlackActivity.REQUEST_CODE_LOGOUT:
                onHandleLogoutResult(aResultCode, aData);
                break;
            case AbstractPhoneKlackActivity.REQUEST_CODE_REGISTER:
                onHandleRegisterResult(aResultCode, aData);
                break;
            case AbstractPhoneKlackActivity.REQUEST_CODE_REMEMBER:
                onHandleRememberResult(aResultCode, aData);
                break;
        }

        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    /**
     * The password fields are cleared whatever the outcome. On success the registration form is
     * reset, the login username is filled from the returned data and focus moves to the empty
     * login password. A message from the progress activity takes precedence over the default
     * string; it stays 10 seconds on success and 5 seconds on failure.
     */
    private void onHandleRegisterResult(final int aResultCode, final Intent aData) {
        final View xSubFrameLogin = findViewById(evlator.klack.phone.R.id.subframe_login);
        ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterPassword)).setText("");
        ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterPasswordRepeat)).setText("");
        if (aResultCode == RESULT_OK) {
            ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterUsername)).setText("");
            ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterEmail)).setText("");
            ((CompoundButton) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterAgb)).setChecked(false);
            ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackLoginUsername)).setText(aData != null ? aData.getStringExtra(EXTRA_USERNAME) : null);
            ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackLoginPassword)).setOnFocusChangeListener(null);
            ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackLoginPassword)).setText("");
            ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackLoginPassword)).requestFocus();
            if (aData!=null && aData.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(), aData.getStringExtra("registerProgressMessage"), 10000L);
            } else {
                setShortMessage(getIntent(), 10000L, R.string.textShortMessageRegisterSuccess);
            }
        } else {
            if (aData!=null && aData.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(), aData.getStringExtra("registerProgressMessage"), 5000L);
            } else {
                setShortMessage(getIntent(), 5000L, R.string.textShortMessageRegisterFailed);
            }
        }
    }

    /**
     * Inside LoginActivity a successful login starts the stored target intent, if any, and
     * finishes with the same result data. Other screens only show a message, by default with the
     * session's username. A cancelled login shows the returned message, if there is one, for 5
     * seconds.
     */
    protected void onHandleLoginResult(final int aResultCode, final Intent aData) {
        if (aResultCode == RESULT_OK) {
            if (this instanceof LoginActivity) {
                if (getIntent().hasExtra(EXTRA_TARGET)) {
                    startActivity((Intent) getIntent().getParcelableExtra(EXTRA_TARGET));
                }
                setResult(RESULT_OK, aData);
                finish();
            } else {
                if (aData!=null && aData.hasExtra(EXTRA_LOGIN_MESSAGE)) {
                    setShortMessage(getIntent(), aData.getStringExtra(EXTRA_LOGIN_MESSAGE));
                } else {
                    setShortMessage(getIntent(), R.string.textShortMessageLoginSuccessName, getSession().getUsername().toString());
                }
            }
        } else if (aResultCode == RESULT_CANCELED) {
            if (aData!=null && aData.hasExtra(EXTRA_LOGIN_MESSAGE)) {
                setShortMessage(getIntent(), aData.getStringExtra(EXTRA_LOGIN_MESSAGE), 5000L);
            }
        }
    }

    /**
     * Result codes below 1 are ignored; RESULT_CANCELED is 0 and RESULT_OK is -1, so both fall
     * here. Code n selects the ModificationResult with ordinal n - 1, so code 1 means the enum's
     * first value. The item id is read from "itemId" and otherwise from "broadcastId".
     */
    private void onHandleRememberResult(final int aResultCode, final Intent aData) {

        if (aResultCode < 1) {
            return;
        }

        final long itemId;
        long aBroadcastId = aData.getLongExtra("itemId", Long.MIN_VALUE);
        if (aBroadcastId != Long.MIN_VALUE) {
            itemId = aBroadcastId;
        } else {
            aBroadcastId = aData.getLongExtra("broadcastId", Long.MIN_VALUE);
            itemId = aBroadcastId;
        }
        switch (ModificationResult.values()[aResultCode - 1]) {
            // Added, Changed and Nothing may switch notifications on through firstEnableAlarm;
            // Failure and LimitReached only show a message.
            case Added:
                firstEnableAlarm(itemId);
                break;
            case Changed:
                firstEnableAlarm(itemId);
                break;
            case Failure:
                if (aData.hasExtra("rememberSelectionMessage")) {
                    setShortMessage(getIntent(), "Ein Fehler ist im TV-Planer aufgetreten:\n" + aData.getStringExtra("rememberSelectionMessage"), 5000);
                } else {
                    setShortMessage(getIntent(), "Ein Fehler ist im TV-Planer aufgetreten.", 5000);
                }
                break;
            case Nothing:
                firstEnableAlarm(itemId);
                break;
            case LimitReached:
                setShortMessage(getIntent(), "Die maximale Anzahl gemerkter Sendungen wurde bereits erreicht.", 2000);
                break;
        }
    }

    /**
     * The screen is closed unless the required login succeeded.
     */
    private void onHandleLoginNeededResult(final int aResultCode, final Intent aData) {
        if (aResultCode != RESULT_OK) {
            finish();
        }
    }

    private void onHandleLogoutResult(final int aResultCode, final Intent aData) {
        if (aResultCode == RESULT_OK) {
            setShortMessage(getIntent(), R.string.textShortMessageLogoutSuccess);
        } else {
            setShortMessage(getIntent(), R.string.textShortMessageLogoutFailure);
        }
    }

    public void onHideChannelGroups(final View aView) {
        if (aDrawerViewChannelGroups!=null) {
            aDrawerViewChannelGroups.closeDrawer();
        }
    }

    /**
     * Opening the channel group drawer closes the genre drawer, the date-time picker and the time
     * drawer.
     */
    public void onShowChannelGroups(final View aView) {
        if (aDrawerViewChannelGroups!=null) {
            aDrawerViewChannelGroups.openDrawer();
        }
        onHideGenres();
        onHideDateTimePicker();
        onHideTime(true);
    }

    public void onToggleChannelGroups(final View aView) {
        if (aDrawerViewChannelGroups!=null) {
            aDrawerViewChannelGroups.toggleDrawer();
        }
    }

    /**
     * Applies a genre to the programme listing. On the listing itself its own intent is edited and
     * refreshed; elsewhere a new listing intent is started. Choosing the selected genre again
     * removes the filter. Example: the current genre is 5; tapping 5 removes the extra, tapping 7
     * sets 7 and also removes the channel filter.
     */
    protected void onGenreSelected(final Genre genre) {

        final Intent xIntent;

        if (AbstractPhoneKlackActivity.sActivityClasses[KlackViewEnum.klack.ordinal()].isInstance(this)) {
            xIntent = getIntent();
        } else {
            xIntent = createIntent(this, AbstractPhoneKlackActivity.sActivityClasses[KlackViewEnum.klack.ordinal()]);
        }

        short genreId = genre.getId();
        if (xIntent.getShortExtra(EXTRA_GENRE, (short) -1) != genreId) {
            // Genre.ALL is applied by removing the extra rather than storing its id.
            if (genre == Genre.ALL) {
                xIntent.removeExtra(EXTRA_GENRE);
            } else {
                xIntent.putExtra(EXTRA_GENRE, genreId);
            }

            xIntent.removeExtra(EXTRA_CHANNEL);
        } else {
            xIntent.removeExtra(EXTRA_GENRE);
        }

        if (xIntent == getIntent()) {
            // The used time is removed so onRefresh derives it again from the requested time.
            xIntent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
            doRefresh();
        } else {
            startActivity(xIntent);
        }

        hideFloating();
    }

    /**
     * A CompoundButton passes its checked state. For other views, isCurrentMainChannelGroups is
     * passed, so the call switches to the other mode.
     */
    public void onChannelGroupModeChanged(final View view) {

        if (view instanceof CompoundButton) {
            onChannelGroupModeChanged(null, ((CompoundButton) view).isChecked());
        } else {
            onChannelGroupModeChanged(null, getSession().isCurrentMainChannelGroups());
        }
    }

    /**
     * Switches between the user's and the main channel groups. Requests for the mode already
     * active return at once. On success the channel group extra is removed, so the refresh falls
     * back to the current group of the new set.
     */
    public void onChannelGroupModeChanged(final CompoundButton button, final boolean isChecked) {
        final Intent xIntent = getIntent();
        final Session xSession = getSession();

        if (isChecked) {
            if (xSession.isCurrentUserChannelGroups()) return;
            // With no user groups a dialog offers the channel settings, login or neither, and the
            // mode is not switched. The third button and cancelling notify the channel-group
            // observable. No dialog is shown while a refresh runs.
            if (xSession.isUserChannelGroupsEmpty()) {
                if (isRefreshing()) return;
                final Dialog dialog = new Dialog(this, evlator.klack.base.R.style.Theme_Dialog_Question);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(evlator.klack.base.R.layout.popup_empty_settings);
                dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_0).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View aView) {
                        startActivity(SettingsActivity.createMyChannelsIntent(AbstractPhoneKlackActivity.this));
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_1).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View aView) {
                        onLoginClicked(null);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View aView) {
                        getSession().aCurrentChannelGroupsObservable.notifyChanged();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialog) {
                        getSession().aCurrentChannelGroupsObservable.notifyChanged();
                    }
                });
                dialog.show();
                // Refreshes while the dialog is showing.
                doRefresh();
                return;
            } else {
                xSession.switchCurrentToUser();
            }
        } else {
            if (xSession.isCurrentMainChannelGroups()) return;
            xSession.switchCurrentToMain();
        }

        xIntent.removeExtra(EXTRA_CHANNELGROUP);
        doRefresh();
    }

    public void onLoginClicked(final View aView) {
        // Login is not started from the login screen itself, and also not when
        // LoginActivity.createIntent returns null.
        if (!(this instanceof LoginActivity)) {
            hideFloating();
            final Intent xIntent = LoginActivity.createIntent(this);
            if (xIntent != null) {
                startActivityForResult(xIntent, REQUEST_CODE_LOGIN);
            }
        }
    }

    public void onLogoutClicked(final View aView) {
        hideFloating();
        startActivityForResult(LogoutProgressActivity.createIntent(this), REQUEST_CODE_LOGOUT);
    }

    /**
     * Moves the content view next to the given menu container out of its parent and appends it to
     * the main frame.
     */
    public void onToggleContainerMinMax(final View aView) {
        final View xViewContent = ViewUtil.findSiblingViewById(ViewUtil.findParentViewById(aView, evlator.klack.phone.R.id.mainframe_container_menu), evlator.klack.phone.R.id.mainframe_container_content);
        final View xViewMainFrame = findViewById(R.id.mainframe);
        ((ViewGroup) xViewContent.getParent()).removeView(xViewContent);
        ((ViewGroup) xViewMainFrame).addView(xViewContent);
    }

    public void onLoginSubmit(final View aView) {

        final View xSubFrameLogin = findViewById(evlator.klack.phone.R.id.subframe_login);
        // The username is trimmed, the password is not. Both must be non-empty before
        // LoginProgressActivity runs.
        final String username = ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackLoginUsername)).getText().toString().trim();
        final String password;

        if (aHasOldPassword) {
            password = ((CharSequence) Helper.selectNotNull(new CharSequence[]{getSession().getPassword(), ""})).toString();
        } else {
            password = ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackLoginPassword)).getText().toString();
        }

        if (username.length() > 0 && password.length() > 0) {
            clearShortMessage();
            startActivityForResult(LoginProgressActivity.createIntent(this, username, password), REQUEST_CODE_LOGIN);
        } else {
            setShortMessage("Benutzername und Passwort müssen angegeben werden.");
        }

    }

    public void onRegisterSubmit(final View aView) {

        final View xSubFrameLogin = findViewById(evlator.klack.phone.R.id.subframe_login);
        final String username = ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterUsername)).getText().toString().trim();
        final String password = ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterPassword)).getText().toString();
        final String password_repeat = ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterPasswordRepeat)).getText().toString();
        final String email = ((TextView) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterEmail)).getText().toString().trim();
        // The checks run in order: every field filled, matching password repeat, accepted terms.
        // Only the first failing check produces a message.
        if (username.length() == 0 || password.length() == 0 || password_repeat.length() == 0 || email.length() == 0) {
            setShortMessage("Füllen Sie bitte alle Felder aus");
        } else if (!password.equals(password_repeat)) {
            setShortMessage("Die Passwortwiederholung ist falsch");
        } else if (!((CompoundButton) xSubFrameLogin.findViewById(evlator.klack.phone.R.id.myklackRegisterAgb)).isChecked()) {
            setShortMessage("Sie müssen die AGB akzeptieren");
        } else {
            clearShortMessage();
            final Intent intent = RegisterProgressActivity.createIntent(this, username, password_repeat, email);
            if (intent != null) {
                // The username is also put on the request under EXTRA_USERNAME;
                // onHandleRegisterResult reads that key from the returned data to fill the login
                // field.
                intent.putExtra(AbstractPhoneKlackActivity.EXTRA_USERNAME, username);
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
            } else {
                // A null intent from RegisterProgressActivity is reported like a failed
                // registration.
                setShortMessage(getIntent(), 5000L, R.string.textShortMessageRegisterFailed);
            }
        }

        // Floating panels close on every path, including validation failures.
        hideFloating();
    }

    public void onForgotPassword(final View aView) {
        // The page address is the URL format resource filled with the lost-password path resource,
        // opened with ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.user_agent_url_format, getString(R.string.user_agent_uri_lost_password)))));
    }

    public void onShowDisclaimer(final View aView) {
        startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
    }

    public void onChannelFilterChanged(final CharSequence aChannelFilter) {
        final View xListing = findViewById(evlator.klack.phone.R.id.listing_channels);
        if (xListing != null) {
            final AdapterView<?> xListView = (AdapterView<?>) ViewUtil.findViewByClass(xListing, AdapterView.class);
            if (xListView != null) {
                final Adapter xTextFilteredAdapter = xListView.getAdapter();
                // The filter text is forwarded only when the list adapter supports text filtering;
                // other adapters are left alone.
                if (xTextFilteredAdapter instanceof ITextFilteredAdapter) {
                    ((ITextFilteredAdapter) xTextFilteredAdapter).setFilterText(aChannelFilter.toString());
                }
            }
        }
    }

    public void onHideSoftInput(final View aView) {
        SoftInputUtil.hideSoftKeyboard(aView);
    }

    public void onBroadcastRemember(final View aView) {
        // Views that trigger remembering carry their BroadcastNG as the tag; other tags are
        // ignored.
        final Object xTag = aView.getTag();

        if (xTag instanceof BroadcastNG) {
            onBroadcastRemember(((BroadcastNG)xTag));
        }
    }

    protected void onBroadcastRemember(final BroadcastNG broadcast) {
        final Intent intent = RememberSelectionActivity.createIntent(this, broadcast);
        // The id is added under "broadcastId", the key onHandleRememberResult reads when no
        // "itemId" comes back.
        intent.putExtra("broadcastId", broadcast.id);
        startActivityForResult(intent, REQUEST_CODE_REMEMBER);
    }

    protected void onBroadcastRemember(final long aBroadcastId, final int aRememberSelectionId) {

        final Intent intent = RememberSelectionActivity.createIntent(this, aBroadcastId, aRememberSelectionId);
        intent.putExtra("broadcastId", aBroadcastId);
        startActivityForResult(intent, REQUEST_CODE_REMEMBER);
    }

    /**
     * Switches notifications on only when they are off and the broadcast has an alert; returns
     * whether the setting changed.
     */
    protected boolean firstEnableAlarm(final long aBroadcastId) {

        if (!WatchItemManager.isNotificationEnabled(this) && WatchItemManager.hasItemAlert(aBroadcastId)) {
            WatchItemManager.setNotificationEnabled(this, true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void hideFloating() {
        super.hideFloating();
        onHideDateTimePicker();
        onHideTime(true);
        onHideChannelGroups(null);
        onHideGenres();
        hideNavigation();
    }

    public void onGlasPaneTouch(final View aView) {
        hideFloating();
    }

    @Override
    protected Session getSession() {
        return Session.getInstance();
    }

    public boolean onShowDetails(final long aBroadcastId, final int aTimestamp, final String aUrl) {
        return onShowDetails(aBroadcastId, aTimestamp, aUrl, null);
    }

    /**
     * Opens the detail screen with the current filter extras from createIntent plus the broadcast
     * id. The URL is added when given, the start time only when positive, and the broadcast data
     * is wrapped in a Bundle under "d" inside the "broadcastData" extra.
     */
    public boolean onShowDetails(final long aBroadcastId, final int aTimestamp, final String aUrl, final BroadcastDataNG aBroadcastData) {

        final Intent xIntent = createIntent(this, ProgramDetailActivity.class);

        if (aUrl != null) {
            xIntent.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_URL, aUrl);
        }
        xIntent.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_ID, aBroadcastId);

        if (aTimestamp>0) {
            xIntent.putExtra(AbstractDetailNGActivity.EXTRA_DETAILS_STARTTIME, aTimestamp);
        }

        if (aBroadcastData!=null) {
            final Bundle extras = new Bundle();
            extras.putParcelable("d", aBroadcastData);
            xIntent.putExtra("broadcastData", extras);
        }

        startActivity(xIntent);

        return true;
    }

    /**
     * A mailto without a subject is rebuilt as "mailto:" + recipient + "?" + encoded header pairs.
     * The "to" header is dropped because the recipient is already in the path, and subject and
     * body are set to the app name, version and info. Because subject is always added, at least
     * one pair ends in '&', which deleteCharAt then removes. A mailto that has a subject is used
     * unchanged.
     */
    public void onMailToClicked(final View view, final String aMailTo) {

        final MailTo mailTo = MailTo.parse(aMailTo);

        final String uri;

        if (mailTo.getSubject() == null) {
            final Map<String, String> headers = mailTo.getHeaders();
            final StringBuilder sb = new StringBuilder();

            sb.append("mailto:");
            sb.append(mailTo.getTo());
            sb.append('?');

            headers.remove("to");

            headers.put("subject", Application.getAppNameAndVersion(this));
            final String infoHeader = ((Application) this.getApplication()).getAppInfo();
            String additionalInfoOnMail = getString(R.string.text_additional_info_on_mail);
            // The body is set only when both the app info and the lead text exist.
            if (infoHeader != null && additionalInfoOnMail != null) {
                headers.put("body", additionalInfoOnMail + infoHeader);
            }

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sb.append(Uri.encode(entry.getKey()));
                sb.append('=');
                sb.append(Uri.encode(entry.getValue()));
                sb.append('&');
            }

            sb.deleteCharAt(sb.length() - 1);

            uri = sb.toString();
        } else {
            uri = aMailTo;
        }

        try {
            Intent xIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            xIntent.putExtra("com.android.browser.application_id", getPackageName());
            startActivity(xIntent);
        } catch (ActivityNotFoundException ex) {
            Log.e(this, ex);
            Toast toast = Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    @Override
    protected void setNavigationItemSelected(final KlackViewEnum klackView, final boolean selected, final boolean clear) {
        super.setNavigationItemSelected(klackView, selected, clear);

        final View xViewLeftBar = findViewById(evlator.klack.phone.R.id.navigationbar_left);
        if (xViewLeftBar != null) {

            HashMap<MenuView, Boolean> menus = new HashMap<MenuView, Boolean>();
            for (View view : ViewUtil.findViewsWithTagKey(xViewLeftBar, R.id.klackViewTag)) {
                if (view.getTag(R.id.klackViewTag) == klackView) {
                    view.setSelected(selected);
                } else if (clear) {
                    view.setSelected(false);
                }
                ViewParent parent = view.getParent();
                if (view.isSelected()) {
                    for (; parent != null && parent != xViewLeftBar; parent = parent.getParent()) {
                        if (parent instanceof MenuView) {
                            menus.put((MenuView) parent, Boolean.TRUE);
                        }
                    }
                } else {
                    for (; parent != null && parent != xViewLeftBar; parent = parent.getParent()) {
                        if (parent instanceof MenuView && !menus.containsKey((MenuView) parent)) {
                            menus.put((MenuView) parent, Boolean.FALSE);
                        }
                    }
                }
            }
            for (Map.Entry<MenuView, Boolean> entry : menus.entrySet()) {
                entry.getKey().setSelected(entry.getValue());
            }
            for (Map.Entry<MenuView, Boolean> entry : menus.entrySet()) {
                if (entry.getValue()) {
                    entry.getKey().expand();
                }
            }
        }
    }

    /**
     * Runs the quick search from the drawer. The raw text goes into this screen's
     * EXTRA_SEARCH_ALL, which createIntent copies to the result screen. It is stored before
     * validation, so rejected text stays in the intent.
     */
    public void onQuickSearchSubmit(final View aView) {

        final View xTextViewQuickSearch = findViewById(evlator.klack.base.R.id.quicksearch);

        if (xTextViewQuickSearch instanceof TextView) {

            final Intent xIntent = getIntent();

            final TextView xTextQuickSearch = (TextView) xTextViewQuickSearch;
            final String xSearchText = xTextQuickSearch.getText().toString();

            if (xSearchText.length() > 0) {
                xIntent.putExtra(EXTRA_SEARCH_ALL, xSearchText);
            } else {
                xIntent.removeExtra(EXTRA_SEARCH_ALL);
            }

            final String xSearchString = Helper.mangleSearchString(xSearchText, false);

            // A null mangled string ends the search without a message.
            if (xSearchString == null) {
                return;
            }

            // Wildcards and spaces do not count toward the minimum. Example: "a *" has length 3,
            // minus one '*' and one space, leaves 1, which is below 2 and is rejected.
            if (xSearchString.length() - Helper.countCharIn(xSearchString, '*') - Helper.countCharIn(xSearchString, ' ') < MIN_SEARCH_TEXT_LENGTH) {
                setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                return;
            }

            SoftInputUtil.hideSoftKeyboardRecursive(xTextViewQuickSearch);
            xTextQuickSearch.setText("");

            // The current channel group is written to this intent first, so createIntent copies it
            // to the result screen.
            xIntent.putExtra(EXTRA_SEARCH_CHANNELGROUP, getCurrentChannelGroup().getId());
            startActivity(createIntent(this, sSearchResultActivityClass));

            hideFloating();

        }
    }

    /**
     * Closes the navigation drawer when it is open.
     */
    protected void hideNavigation() {

        final DrawerLayout layout = aDrawerLayout;
        if (layout != null) {
            if (layout.isDrawerOpen(aDrawerNavigation)) {
                layout.closeDrawer(aDrawerNavigation);
            }
        }
    }

    protected void onNavigationBottomBarShown() {
        onHideTime(true);
        onHideChannelGroups(null);
    }

    public void onChannelGroupSelected(final ChannelGroup channelGroup) {
        // The TOGGLE sentinel switches the channel-group mode instead of selecting a group.
        if (channelGroup == ChannelGroup.TOGGLE) {
            onChannelGroupModeChanged(null, getSession().isCurrentMainChannelGroups());
            return;
        }
        // A null group skips the intent changes but still refreshes and closes the drawer.
        if (channelGroup != null) {
            final Intent xIntent = getIntent();
            xIntent.removeExtra(EXTRA_CHANNEL);
            // With hint Now the requested time is removed, so the listing falls back to the
            // current time.
            if (xIntent.getIntExtra(EXTRA_TIME_HINT, -1) == Time.Now.ordinal()) {
                xIntent.removeExtra(EXTRA_TIME_IN_SECONDS);
            }
            xIntent.putExtra(EXTRA_CHANNELGROUP, channelGroup.getId());
        }
        doRefresh();
        onHideChannelGroups(null);
    }

    /**
     * Filters the programme listing by channel. The genre and used time are cleared so only the
     * channel applies, and the listing is refreshed in place or started as in onGenreSelected.
     */
    public void onChannelSelected(final Channel aChannel) {

        final Intent xIntent;

        if (AbstractPhoneKlackActivity.sActivityClasses[KlackViewEnum.klack.ordinal()].isInstance(this)) {
            xIntent = getIntent();
        } else {
            xIntent = createIntent(this, AbstractPhoneKlackActivity.sActivityClasses[KlackViewEnum.klack.ordinal()]);
        }

        xIntent.removeExtra(EXTRA_GENRE);
        xIntent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
        xIntent.putExtra(EXTRA_CHANNEL, aChannel.getId());

        if (AbstractPhoneKlackActivity.sActivityClasses[KlackViewEnum.klack.ordinal()].isInstance(this)) {
            doRefresh();
        } else {
            startActivity(xIntent);
        }
    }

    /**
     * Sets the requested time and hint for a time menu entry and refreshes. Date does nothing.
     * Today and Now remove the requested time so the clock is used. The other presets store
     * absolute seconds and remove the used time so onRefresh recomputes it.
     */
    public void onTimeSelected(Time aTime) {

        final int time;

        final Intent xIntent = getIntent();
        switch (aTime) {
            case Date:
                return;
            case Today:
            case Now:
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS);
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case Soon:
                Calendar calendar = Calendar.getInstance();
                // Soon is one hour ahead, floored to the minute. Example: now 1700000123 gives
                // 1700003723, stored as 1700003700.
                time = (int) ((calendar.getTimeInMillis() / 1000L) + 3600);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, time - (time % 60));
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case PrimeTime:
                calendar = Calendar.getInstance();
                // Prime time is 20:15:00 today in the device time zone; the milliseconds left in
                // the calendar are dropped by the division.
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 15);
                calendar.set(Calendar.SECOND, 0);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, (int) (calendar.getTimeInMillis() / 1000L));
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case NightTime:
                calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 22);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, (int) (calendar.getTimeInMillis() / 1000L));
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case Tomorrow:
                Calendar calendar2 = Calendar.getInstance();
                // Tomorrow keeps the current clock time with seconds zeroed; the day-after and
                // yesterday cases differ only in the day offset.
                calendar2.add(Calendar.DAY_OF_YEAR, 1); // Add 1 day to current date
                calendar2.set(Calendar.SECOND, 0);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, (int) (calendar2.getTimeInMillis() / 1000L));
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case DayAfterTomorrow:
                calendar2 = Calendar.getInstance();
                calendar2.add(Calendar.DAY_OF_YEAR, 2); // Add 2 days to current date
                calendar2.set(Calendar.SECOND, 0);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, (int) (calendar2.getTimeInMillis() / 1000L));
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case Yesterday:
                calendar2 = Calendar.getInstance();
                calendar2.add(Calendar.DAY_OF_YEAR, -1);
                calendar2.set(Calendar.SECOND, 0);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS, (int) (calendar2.getTimeInMillis() / 1000L));
                xIntent.removeExtra(AbstractPhoneKlackActivity.EXTRA_TIME_IN_SECONDS_USED);
                xIntent.putExtra(AbstractPhoneKlackActivity.EXTRA_TIME_HINT, aTime.ordinal());
                break;
            case OtherDateTime:
                // With an embedded picker frame, OtherDateTime toggles it with a fade. Without
                // one, a dialog picker is shown and the method returns before the refresh.
                final View xSubFrameDateTimePicker = findViewById(evlator.klack.phone.R.id.subframe_datetime_picker);
                if (xSubFrameDateTimePicker != null) {
                    if (xSubFrameDateTimePicker.getVisibility() == View.GONE) {
                        final DateTimePickerView picker = ViewUtil.findViewByClass(xSubFrameDateTimePicker, DateTimePickerView.class);
                        if (picker!=null) {
                            // The picker starts at the requested time, or at the current time when
                            // none is set.
                            int xTime = xIntent.getIntExtra(EXTRA_TIME_IN_SECONDS, (int) (System.currentTimeMillis() / 1000L));
                            picker.setSelectedTimeInMillis(xTime * 1000L);
                            picker.setOnDateTimePickedListener(new DateTimePickerView.OnDateTimePickedListener() {
                                @Override
                                public void onDateTimePicked(DateTimePickerView view, long timeInMillis) {
                                    onTimeSelected(timeInMillis);
                                }

                                @Override
                                public void onDateTimeCancelled() {
                                    onHideDateTimePicker();
                                }
                            });
                        }
                        xSubFrameDateTimePicker.setVisibility(View.VISIBLE);
                        AlphaAnimationUtils.fadeIn(xSubFrameDateTimePicker, null);
                    } else {
                        AlphaAnimationUtils.fadeOut(xSubFrameDateTimePicker, new AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(final Animation animation) {
                                xSubFrameDateTimePicker.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // The dialog fills the window, and a tap on its view counts as a cancel.
                    final DateTimePickerNG dtp = new DateTimePickerNG(this, 0.7f) {
                        @Override
                        protected void onStart() {
                            super.onStart();
                            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            getView().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // fix zum Abbruch per Klack Irgendwo
                                    mDialogCancelled = true;
                                    dismiss();
                                }
                            });
                        }
                    };
                    // Seeded with getCurrentUsedTime, which ignores the used-time extra.
                    dtp.setSelectedTimeInMillis(getCurrentUsedTime() * 1000L);
                    // fix zum Abbruch per BACK
                    mDialogCancelled = false;
                    dtp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            mDialogCancelled = true;
                        }
                    });
                    dtp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            if (!mDialogCancelled) {
                                onTimeSelected(dtp.getSelectedTimeInMillis());
                            }
                        }
                    });
                    dtp.show();
                    // The time drawer is closed as soon as the dialog shows.
                    onHideTime(false);
                    return;
                }
        }

        doRefresh();

        onHideTime(true);
    }

    /**
     * Shared by the picker dialog's listeners and set in onTimeSelected(Time).
     */
    private boolean mDialogCancelled;

    /**
     * The requested time in seconds, or the current time when none is set.
     */
    protected int getCurrentUsedTime() {
        return getIntent().getIntExtra(EXTRA_TIME_IN_SECONDS, (int) (System.currentTimeMillis() / 1000L));
    }

    @Override
    public void onTimeSelected(final long aTimeInMillis) {

        // The superclass applies the picked time; then the picker and the time drawer close.
        super.onTimeSelected(aTimeInMillis);

        onHideDateTimePicker();
        onHideTime(true);
    }

    /**
     * Replaces the top navigation bar. -1 clears and hides it, and 0 leaves it unchanged. Another
     * id is inflated unless the single child already carries that id as its tag, so repeated calls
     * do not inflate again.
     */
    protected final void setNavigationTop(final int aResourceId) {

        final ViewGroup xNavigationTop = (ViewGroup) findViewById(evlator.klack.phone.R.id.nav_top);

        if (aResourceId == -1) {
            xNavigationTop.removeAllViews();
            xNavigationTop.setVisibility(View.GONE);
        } else if (aResourceId != 0) {
            xNavigationTop.setVisibility(View.VISIBLE);
            if (xNavigationTop.getChildCount() == 1) {
                if (((Integer) xNavigationTop.getChildAt(0).getTag()) == aResourceId) {
                    return;
                }
                xNavigationTop.removeAllViews();
            }
            View.inflate(this, aResourceId, xNavigationTop);
            // The resource id is tagged on the inflated root for the comparison above.
            xNavigationTop.getChildAt(0).setTag(aResourceId);
        }
    }

    private void onHideDateTimePicker() {

        final View xSubFrameDateTimePicker = findViewById(evlator.klack.phone.R.id.subframe_datetime_picker);
        // Fades the embedded picker out and sets it GONE at the end of the animation; an absent or
        // already hidden frame is left alone.
        if (xSubFrameDateTimePicker != null && xSubFrameDateTimePicker.getVisibility() != View.GONE) {
            AlphaAnimationUtils.fadeOut(xSubFrameDateTimePicker, new AnimationAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    xSubFrameDateTimePicker.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Closes the time drawer when one exists.
     */
    private void onHideTime(final boolean aUseAnimation) {
        if (aDrawerViewTime!=null) {
            aDrawerViewTime.closeDrawer();
        }
    }

    /**
     * Opens the time drawer and closes the date-time picker and the channel group drawer.
     */
    private void onShowTime() {
        if (aDrawerViewTime!=null) {
            aDrawerViewTime.openDrawer();
        }
        onHideDateTimePicker();
        onHideChannelGroups(null);
    }

    public void onToggleTime(final View aView) {
        if (aDrawerViewTime!=null) {
            aDrawerViewTime.toggleDrawer();
        }
    }

    CharSequence formatDateTime(final int aTime, final Time aTimeHint) {
        return formatDateTime(aTime, aTimeHint, true);
    }

    /**
     * Appends the day label from formatDay, then a space and the start time covered by the magenta
     * span. Example: tomorrow at 20:15 gives "Morgen 20:15", with "Morgen" in fake bold when aBold
     * is set.
     */
    CharSequence formatDateTime(final int aTime, final Time aTimeHint, boolean aBold) {

        long dateInMillis = aTime * 1000L;
        final SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (formatDay(ssb, dateInMillis, aTimeHint, aBold)) {
            final CharSequence dateString = DateFormat.format(STRING_FORMAT_TIME, dateInMillis);

            if (aDateSpanTime == null) {
                aDateSpanTime = new ColorSpan(ContextCompat.getColor(this, R.color.magenta));
            }
            ssb.append(' ').append(dateString);
            ssb.setSpan(aDateSpanTime, ssb.length() - dateString.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }

    CharSequence formatDateTimeEnd(final int startTime, final int endTime, final Time aTimeHint) {
        return formatDateTimeEnd(startTime, endTime, aTimeHint, true);
    }

    /**
     * Like formatDateTime, but the coloured part is a range, for example "Heute 20:15-21:45"; the
     * end time uses the same pattern.
     */
    CharSequence formatDateTimeEnd(final int startTime, final int endTime, final Time aTimeHint, boolean aBold) {

        long dateInMillis = startTime * 1000L;
        final SpannableStringBuilder ssb = new SpannableStringBuilder();

        if (formatDay(ssb, dateInMillis, aTimeHint, aBold)) {
            String timeString = DateFormat.format(STRING_FORMAT_TIME, dateInMillis) + "-" + DateFormat.format(STRING_FORMAT_TIME, endTime * 1000L);

            if (aDateSpanTime == null) {
                aDateSpanTime = new ColorSpan(ContextCompat.getColor(this, R.color.magenta));
            }
            ssb.append(' ').append(timeString);
            ssb.setSpan(aDateSpanTime, ssb.length() - timeString.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }

    /**
     * Only the day label; the return of formatDay is not used.
     */
    CharSequence formatDate(final int aDate, boolean aBold) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder();

        formatDay(ssb, aDate * 1000L, null, aBold);

        return ssb;
    }

    /**
     * Appends a relative label for yesterday through the day after tomorrow, and otherwise the
     * short weekday name from dateDayShort plus "d.M.". Example: a date six days ahead that falls
     * on the 16th of March gives that weekday's short name followed by " 16.3.". The bold span
     * covers only the label or weekday name. Every branch returns true.
     */
    public boolean formatDay(final SpannableStringBuilder ssb, final long aDate, final Time aTimeHint, boolean aBold) {
        final Calendar aToday = Calendar.getInstance();
        final Calendar aDateCal = Calendar.getInstance();
        aDateCal.setTimeInMillis(aDate);

        if (aBold && aDateSpanDay == null) {
            aDateSpanDay = new FakeBoldSpan();
        }

        final int spanStart = ssb.length();
        // The day difference decides the label: -1 yesterday, 0 today, 1 tomorrow, 2 the day
        // after.
        final int daysDiff = CalendarUtil.daysDiff(aToday, aDateCal);
        switch (daysDiff) {

            case -1:
            {
                String dayString = "Gestern";
                ssb.append(dayString);
                break;
            }
            case 0:
            {
                String dayString = "Heute";
                ssb.append(dayString);
                break;
            }
            case 1:
            {
                String dayString = "Morgen";
                ssb.append(dayString);
                break;
            }
            case 2:
            {
                String dayString = "Übermorgen";
                ssb.append(dayString);
                break;
            }

            default:
                final String[] days = getResources().getStringArray(R.array.dateDayShort);
                // The weekday index counts from Monday and selects the entry in the short-name
                // array.
                final int day = CalendarUtil.getDayOfWeekStartingMonday(aDate);
                ssb.append(days[day]);
                if (aBold) {
                    ssb.setSpan(aDateSpanDay, spanStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ssb.append(' ').append(DateFormat.format(STRING_FORMAT_DATE3, aDateCal  ));
                return true;
        }
        if (aBold) {
            ssb.setSpan(aDateSpanDay, spanStart, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return true;
    }

    /**
     * Opens the genre drawer, closes the other panels and marks the genres navigation item as
     * selected.
     */
    public void onShowGenres(final View aView) {

        final DrawerView xGenresView = ((DrawerView) ViewUtil.findViewByClass(findViewById(evlator.klack.phone.R.id.menu_genres), DrawerView.class));
        if (xGenresView != null) {
            xGenresView.openDrawer();
        }

        onHideTime(true);
        onHideDateTimePicker();
        onHideChannelGroups(null);
        hideNavigation();
        setNavigationItemSelected(KlackViewEnum.genres, true, false);
    }

    public void onHideGenres() {
        final DrawerView xGenresView = ((DrawerView) ViewUtil.findViewByClass(findViewById(evlator.klack.phone.R.id.menu_genres), DrawerView.class));
        if (xGenresView != null) {
            xGenresView.closeDrawer();
        }
        // The genres navigation item is unmarked even when no drawer was found.
        setNavigationItemSelected(KlackViewEnum.genres, false, false);
    }

    @SuppressWarnings({"NullableProblems", "UnusedParameters"})
    public void onToggleGenres(final View aView) {

        // Opening goes through hideFloating first and re-attaches the genre adapter that onStop
        // removed; closing only closes the drawer.
        final DrawerView xGenresView = ((DrawerView) ViewUtil.findViewByClass(findViewById(evlator.klack.phone.R.id.menu_genres), DrawerView.class));
        if (xGenresView != null) {
            if (xGenresView.isDrawerOpen()) {
                xGenresView.closeDrawer();
            } else {
                hideFloating();
                if (aGenreRecyclerView!=null) {
                    if (aGenreRecyclerView.getAdapter() != aGenreAdapter) {
                        aGenreRecyclerView.setAdapter(aGenreAdapter);
                    }
                }
                xGenresView.openDrawer();
            }
        }
    }

    /**
     * Keeps the drop-down drawers exclusive: when one opens, the others and the navigation drawer
     * close. The genres navigation item follows the genre drawer's state.
     */
    public void onDrawerStateChanged(final DrawerView aDrawerView, final boolean aOpened) {

        if (aOpened) {
            if (aDrawerView != aDrawerViewChannelGroups && aDrawerViewChannelGroups != null) aDrawerViewChannelGroups.closeDrawer();
            if (aDrawerView != aDrawerViewDate && aDrawerViewDate != null) aDrawerViewDate.closeDrawer();
            if (aDrawerView != aDrawerViewTime && aDrawerViewTime != null) aDrawerViewTime.closeDrawer();
            if (aDrawerView != aDrawerViewGenres && aDrawerViewGenres != null) aDrawerViewGenres.closeDrawer();
            if (aDrawerLayout != null) aDrawerLayout.closeDrawers();
        }

        if (aDrawerView == aDrawerViewGenres) {
            setNavigationItemSelected(KlackViewEnum.genres, aOpened, false);
        }
    }

    /**
     * Closes the four drop-down drawers, skipping any that are absent from the layout.
     */
    private void closeDrawerViews() {
        if (aDrawerViewChannelGroups!=null) aDrawerViewChannelGroups.closeDrawer();
        if (aDrawerViewDate!=null) aDrawerViewDate.closeDrawer();
        if (aDrawerViewGenres!=null) aDrawerViewGenres.closeDrawer();
        if (aDrawerViewTime!=null) aDrawerViewTime.closeDrawer();
    }

    /**
     * The back button is hidden with GONE, so it takes no space when invisible.
     */
    protected void setBackButtonVisible(boolean aFlag) {
        final View xBackButton = findViewById(evlator.klack.phone.R.id.navigation_button_back);
        if (xBackButton!=null) {
            xBackButton.setVisibility(aFlag?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Null or empty text hides the title. Otherwise the text is replaced only when it differs from
     * the text shown, and the title is made visible.
     */
    protected void setPrimaryTitle(final CharSequence aTitle) {
        final View xPrimaryTitle = findViewById(evlator.klack.phone.R.id.navigation_top_title_primary);
        if (xPrimaryTitle instanceof TextView) {
            if (aTitle == null || aTitle.length()==0) {
                xPrimaryTitle.setVisibility(View.GONE);
            } else {
                TextView xTextView = (TextView) xPrimaryTitle;
                if (!TextUtils.equals(aTitle, xTextView.getText())) {
                    xTextView.setText(aTitle);
                }
                xPrimaryTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * An id of 0 is treated as no title and hides it.
     */
    protected void setPrimaryTitle(final @StringRes int aTitleId) {

        setPrimaryTitle(aTitleId != 0 ? getText(aTitleId) : null);
    }

    /**
     * Same rules as setPrimaryTitle for the secondary title view.
     */
    protected void setSecondaryTitle(final CharSequence aTitle) {
        final View xSecondaryTitle = findViewById(evlator.klack.phone.R.id.navigation_top_title_secondary);
        if (xSecondaryTitle instanceof TextView) {
            if (aTitle == null || aTitle.length()==0) {
                xSecondaryTitle.setVisibility(View.GONE);
            } else {
                TextView xTextView = (TextView) xSecondaryTitle;
                if (!TextUtils.equals(aTitle, xTextView.getText())) {
                    xTextView.setText(aTitle);
                }
                xSecondaryTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setSecondaryTitle(final int aTitleId) {

        setSecondaryTitle(aTitleId != 0 ? getText(aTitleId) : null);
    }

    /**
     * Shows a seek bar that sets the global text scale as the user drags. Progress 0 to 150 maps
     * to scale (progress + 50) / 100, that is 0.5 to 2.0. Example: scale 1.0 starts at progress
     * 50, and dragging to 100 sets 1.5.
     */
    private void onShowGlobalTextScale() {

        final Dialog xDialog = new Dialog(this);
        xDialog.setCanceledOnTouchOutside(true);
        // The background stays undimmed, and the navigation drawer closes before the dialog shows.
        xDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        hideNavigation();

        final SeekBar xSeekBar = new SeekBar(this);
        xSeekBar.setMax(150);
        xSeekBar.setProgress(Math.round(GlobalTextScaleService.getTextScale(this) * 100 - 50));
        xSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                GlobalTextScaleService.setTextScale(seekBar.getContext(), (progress + 50f) / 100);
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // The width is 200dp converted to pixels with the display density.
        xDialog.setContentView(xSeekBar, new ViewGroup.LayoutParams((int) (200f * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
        xDialog.show();
    }
}
