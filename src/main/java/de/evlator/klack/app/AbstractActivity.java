/*
 * Base activity for the app's screens. It inflates a shared main layout, wires the navigation
 * buttons, three side drawers (genres, channel groups, time) and the navigation DrawerLayout, and
 * turns each user choice into extras on an Intent. Most selection handlers follow one of two
 * paths. If the current screen is already the target, they edit getIntent() in place and call
 * doRefresh. Otherwise they build an Intent with createIntent and start the target activity.
 * onRefresh then reads the same extras back to mark selections. The class also caches inflated
 * content per layout id, parks the main frame between onStop and onStart, and routes results for
 * login, logout, register and remember requests.
 */
package de.evlator.klack.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.broadcast.StreamInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.gong.ui.MenuView;
import de.evlator.gong.ui.WebView;
import de.evlator.klack.model.AbstractChannelGroupRecyclerAdapter;
import de.evlator.klack.model.AbstractTimeRecyclerAdapter;
import de.evlator.klack.model.GenreRecyclerAdapter;
import de.evlator.klack.model.GenreUtils;
import de.evlator.klack.model.TimeStreamingRecyclerAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.DateTimePickerNG;
import de.evlator.text.style.ColorSpan;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewParkingUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import evlator.klack.phone.R;

/**
 * Subclasses supply aChannelGroupsAdapter and aTimeAdapter and override setupLayout(). onCreate
 * wires the adapters' listeners only if they are already assigned when it reaches them. So the
 * assignment must happen before that point, for example inside setupLayout(), which onCreate calls
 * first.
 */
public abstract class AbstractActivity extends AbstractKlackActivity {
    /**
     * Holds a Parcelable Intent. onHandleLoginResult starts it after a successful login when this
     * activity is a LoginActivity.
     */
    static final String EXTRA_TARGET = "loginTarget";
    /**
     * Set on the register request and read back from the result data to prefill the login username
     * field.
     */
    static final String EXTRA_USERNAME = "loginUsername";
    static final String EXTRA_LOGIN_MESSAGE = "loginMessage";
    /**
     * Genre id of the active genre filter. A missing extra and the value 0 both mean no genre is
     * selected.
     */
    static final String EXTRA_GENRE = "genre";
    /**
     * Id of the selected channel group. It is cleared whenever the group set is switched, because
     * the id belongs to the previous set.
     */
    static final String EXTRA_CHANNELGROUP = "channelgroup";
    static final String EXTRA_CHANNEL = "channel";

    /**
     * When present, createIntent copies only this key and skips the title, description and actor
     * keys. The all-fields search and the per-field search are therefore never forwarded together.
     */
    static final String EXTRA_SEARCH_ALL = "searchAll";
    static final String EXTRA_SEARCH_TITLE = "searchTitle";
    static final String EXTRA_SEARCH_DESCRIPTION = "searchDescription";
    static final String EXTRA_SEARCH_ACTOR = "searchActor";
    static final String EXTRA_SEARCH_USER = "searchUser";
    static final String EXTRA_SEARCH_CHANNELGROUP = "searchChannelGroup";

    /**
     * Ordinal of a Time value. onRefresh indexes Time.values() with it, so any stored value must
     * be a valid ordinal or -1.
     */
    static final String EXTRA_TIME_HINT = "timeHint";
    static final String EXTRA_TIPS_TIME_HINT = "pit:tipsTimeHint";
    /**
     * Epoch seconds stored as an int. getCurrentUsedTime falls back to the current time when this
     * extra is absent.
     */
    static final String EXTRA_TIME_IN_SECONDS = "time";
    /**
     * Removed by every handler that changes genre, channel or time, so a consumer that records a
     * used time sees the new selection as fresh.
     */
    static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
    static final String EXTRA_FROM_EXTERN = "fromExtern";

    /**
     * createIntent puts this extra only on intents aimed at the streaming screen's class.
     */
    static final String EXTRA_FIRST_OPEN = "first_open";

    /**
     * Pattern passed to android.text.format.DateFormat for the day.month part that formatDay
     * appends to a weekday name.
     */
    static final String STRING_FORMAT_DATE3 = "d.M.";
    /**
     * DateFormat pattern for the time part that formatDateTime appends and colors.
     */
    static final String STRING_FORMAT_TIME = "kk:mm";

    /**
     * Indexed directly by the SCREEN_TYPE_* constants. A null slot means onShowKlackView either
     * handles that code before indexing or does nothing for it. The raw array creation is why the
     * element type needs an unchecked conversion.
     */
    protected static final Class<? extends Activity>[] sActivityClasses = new Class[14];

    /**
     * Target of onQuickSearchSubmit. That method reaches it through createIntent, so search extras
     * placed on the current intent are carried over.
     */
    protected static final Class<? extends Activity> sSearchResultActivityClass;

    /**
     * Counted after the search string is mangled, excluding '*' and ' ' characters. See
     * onQuickSearchSubmit.
     */
    static final int MIN_SEARCH_TEXT_LENGTH = 2;

    /**
     * Request codes 1 to 5 sit above this base. They are passed to startActivityForResult, and
     * onActivityResult dispatches on them.
     */
    private static final int REQUEST_CODE_FIRST = 0;

    static final int REQUEST_CODE_LOGIN = REQUEST_CODE_FIRST + 1;

    static final int REQUEST_CODE_LOGIN_NEEDED = REQUEST_CODE_FIRST + 2;

    static final int REQUEST_CODE_LOGOUT = REQUEST_CODE_FIRST + 3;

    static final int REQUEST_CODE_REGISTER = REQUEST_CODE_FIRST + 4;

    static final int REQUEST_CODE_REMEMBER = REQUEST_CODE_FIRST + 5;

    /**
     * Equal to REQUEST_CODE_REMEMBER, the highest code dispatched here. It marks the end of this
     * class's request code range.
     */
    static final int REQUEST_CODE_LAST = REQUEST_CODE_REMEMBER;

    /**
     * Maps a content layout id to the top-level views it produced in the main frame. setupLayout
     * reuses these views instead of inflating again. The map is emptied in onDestroy.
     */
    private SparseArray<View[]> mResources = new SparseArray<>();

    /**
     * Shared by the date-time picker's click, cancel and dismiss listeners. It is reset to false
     * before each picker is shown. The dismiss listener applies the chosen time only if no cancel
     * path set it first.
     */
    private boolean mDialogCancelled;

    /**
     * Created in onCreate but attached to aGenreRecyclerView only when the genre drawer is first
     * opened or is open at onStart. onStop detaches it again.
     */
    protected GenreRecyclerAdapter aGenreAdapter;

    protected RecyclerView aGenreRecyclerView;

    protected DrawerView aDrawerViewGenres;

    /**
     * Never created in this class. If a subclass leaves it null, the channel group drawer gets no
     * adapter and onRefresh skips its selection.
     */
    protected AbstractChannelGroupRecyclerAdapter aChannelGroupsAdapter;

    protected RecyclerView aChannelGroupsRecyclerView;

    protected DrawerView aDrawerViewChannelGroups;

    /**
     * Supplied by subclasses. When it is a TimeStreamingRecyclerAdapter, onCreate also wires its
     * channel click listener and onRefresh marks the selected stream channel.
     */
    protected AbstractTimeRecyclerAdapter aTimeAdapter;

    protected RecyclerView aTimeRecyclerView;

    protected DrawerView aDrawerViewTime;

    /**
     * Found in onPostCreate, so it is still null during onCreate and setupLayout. The methods that
     * use it check for null or run only after that point.
     */
    private DrawerLayout aDrawerLayout;

    private View aDrawerNavigation;

    /**
     * Set in onStop only when the activity is not finishing. onStart restores it exactly once and
     * then clears it.
     */
    private ViewParkingUtils.ViewParkData aParkData;

    /**
     * A single ColorSpan, created on first use by formatDateTime or formatSecondaryTitle and
     * reused for every later call.
     */
    private Object aDateSpanTime;

    /**
     * Holds only the buttons found in the layout. The subscription button is left out when the
     * payment resource flag is false, so later lookups for it return null and are skipped.
     */
    protected SparseArray<View> aNavButtons = new SparseArray<>();

    /**
     * When true, onLoginSubmit ignores the password field and takes the password stored in the
     * session.
     */
    protected boolean aHasOldPassword;

    static {
        // The writes below must follow the order of the SCREEN_TYPE_* values, because each slot's
        // index is its screen type. The fourteen increments fill the array exactly; one more would
        // throw ArrayIndexOutOfBoundsException.
        int id = AbstractActivity.SCREEN_TYPE_NONE;

        sActivityClasses[++id] = ProgramListingActivity.class; // 0
        sActivityClasses[++id] = BroadcastMatrixActivity.class; // 1
        sActivityClasses[++id] = TipsActivity.class; // 2
        sActivityClasses[++id] = StreamingListingActivity.class; // 3
        sActivityClasses[++id] = ChannelsActivity.class; // 4
        sActivityClasses[++id] = SearchActivity.class; // 5
        sActivityClasses[++id] = TVPlanerListingActivity.class; // 6
        sActivityClasses[++id] = SettingsActivity.class; // 7

        // Slots 8, 9, 10 and 12 are handled by onShowKlackView before the array is consulted. Slot
        // 13 stays null, so onShowKlackView(SCREEN_TYPE_CONTACT) starts nothing.
        sActivityClasses[++id] = null; // 8
        sActivityClasses[++id] = null; // 9
        sActivityClasses[++id] = null; // 10
        sActivityClasses[++id] = InfoActivity.class; // 11
        sActivityClasses[++id] = null; // 12
        sActivityClasses[++id] = null; // 13

        // Kept apart from the indexed array because search results are reached only through quick
        // search, not through a screen type.
        sSearchResultActivityClass = SearchResultListingActivity.class;
    }

    @SuppressWarnings("unchecked")
    static Intent createIntent(Context context, Class<? extends Activity> activity) {
        // Same as the three-argument form with includeKlackView true, so the caller's current view
        // is forwarded.
        return createIntent(context, activity, true);
    }

    @SuppressWarnings("unchecked")
    static Intent createIntent(Context context, Class<? extends Activity> activity,
            boolean includeKlackView) {
        Intent intent = new Intent(context, activity);

        // Restricts resolution of the intent to this application's package.
        intent.setPackage(context.getPackageName());

        // Only the time, channel group and search extras are copied from the caller's intent.
        // Genre and channel are not copied, so the started screen begins without those filters.
        if (context instanceof Activity) {
            Activity activityContext = (Activity) context;
            Intent originalIntent = activityContext.getIntent();
            if (originalIntent != null) {
                int intValue;

                if (originalIntent.hasExtra(EXTRA_TIME_IN_SECONDS)) {
                    // hasExtra is checked first, so the -1 default appears only if the extra is
                    // stored under a type other than int.
                    intValue = originalIntent.getIntExtra(EXTRA_TIME_IN_SECONDS, -1);
                    intent.putExtra(EXTRA_TIME_IN_SECONDS, intValue);
                }

                if (originalIntent.hasExtra(EXTRA_TIME_HINT)) {
                    intValue = originalIntent.getIntExtra(EXTRA_TIME_HINT, -1);
                    intent.putExtra(EXTRA_TIME_HINT, intValue);
                }

                if (originalIntent.hasExtra(EXTRA_CHANNELGROUP)) {
                    intValue = originalIntent.getIntExtra(EXTRA_CHANNELGROUP, -1);
                    intent.putExtra(EXTRA_CHANNELGROUP, intValue);
                }

                if (originalIntent.hasExtra(EXTRA_SEARCH_ALL)) { intent.putExtra(EXTRA_SEARCH_ALL, originalIntent.getStringExtra(EXTRA_SEARCH_ALL)); }
                else {
                    if (originalIntent.hasExtra(EXTRA_SEARCH_TITLE)) { intent.putExtra(EXTRA_SEARCH_TITLE, originalIntent.getStringExtra(EXTRA_SEARCH_TITLE)); }
                    if (originalIntent.hasExtra(EXTRA_SEARCH_DESCRIPTION)) { intent.putExtra(EXTRA_SEARCH_DESCRIPTION, originalIntent.getStringExtra(EXTRA_SEARCH_DESCRIPTION)); }
                    if (originalIntent.hasExtra(EXTRA_SEARCH_ACTOR)) { intent.putExtra(EXTRA_SEARCH_ACTOR, originalIntent.getStringExtra(EXTRA_SEARCH_ACTOR)); }
                }
                if (originalIntent.hasExtra(EXTRA_SEARCH_USER)) {
                    boolean boolValue = originalIntent.getBooleanExtra(EXTRA_SEARCH_USER, false);
                    intent.putExtra(EXTRA_SEARCH_USER, boolValue);
                }

                if (originalIntent.hasExtra(EXTRA_SEARCH_CHANNELGROUP)) {
                    intValue = originalIntent.getIntExtra(EXTRA_SEARCH_CHANNELGROUP, -1);
                    intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, intValue);
                }
            }
        }

        // Forwards the current view code under "klackview" only when it is 0 or more.
        // SCREEN_TYPE_NONE is never copied. onShowKlackView passes false, so a screen opened from
        // navigation does not inherit this value.
        if (includeKlackView) {
            if (context instanceof AbstractActivity) {
                int currentView = ((AbstractActivity) context).getCurrentKlackView();
                if (currentView >= 0) { intent.putExtra("klackview", currentView); }
            }
        }

        // Compared by reference with slot SCREEN_TYPE_STREAMING, which holds
        // StreamingListingActivity.class.
        if (activity == sActivityClasses[SCREEN_TYPE_STREAMING]) {
            intent.putExtra(EXTRA_FIRST_OPEN, true);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed on the shared web view client before any content is inflated, so web views
        // created by the layout already see the phone callback.
        GenericWebViewClient.getInstance().setPITCallback(PhonePITCallback.getInstance());

        // Every screen shares one main layout. Its content is swapped by setupLayout rather than
        // set per activity.
        setContentView(R.layout.main);

        int navigationButtonIds[] = {
                R.id.nav_btn_program,
                R.id.nav_btn_quick_program,
                R.id.nav_btn_overview,
                R.id.nav_btn_quick_overview,
                R.id.nav_btn_tips,
                R.id.nav_btn_quick_tips,
                R.id.nav_btn_streaming,
                R.id.nav_btn_quick_streaming,
                R.id.nav_btn_genres,
                R.id.nav_btn_quick_genres,
                R.id.nav_btn_channels,
                R.id.nav_btn_search,
                R.id.btn_main_search,
                R.id.nav_btn_tvplaner,
                R.id.nav_btn_edit_channels,
                R.id.nav_btn_toggle_channelgroup_mode,
                R.id.nav_btn_subscription,
                R.id.nav_btn_edit_startup,
                R.id.nav_btn_edit_profile,
                R.id.nav_btn_toggle_alarm,
                R.id.nav_btn_login,
                R.id.nav_btn_logout,
                R.id.nav_btn_imprint,
                R.id.nav_btn_privacy,
                R.id.nav_btn_contact };

        // Ids missing from the current layout are skipped, so a layout may leave out any of these
        // buttons.
        for (int viewId : navigationButtonIds) {
            View view = findViewById(viewId);
            if (view == null) { continue; }

            // With the payment resource flag false, the subscription button is hidden and, through
            // the continue, never registered or given a click listener.
            if ( !getResources().getBoolean(de.gong.base.R.bool.hasGooglePlayPayment)
               && R.id.nav_btn_subscription == viewId) {
                view.setVisibility(View.GONE);
                continue;
            }

            view.setOnClickListener(this::onNavClicked);

            aNavButtons.put(viewId, view);
        }

        // Runs after the navigation buttons are registered but before the drawers and recycler
        // views are wired below. Adapters that a subclass assigns here therefore receive their
        // listeners.
        setupLayout();

        View logoView = findViewById(R.id.btn_main_home);
        if (logoView != null) {
            // Maps the stored startup setting to a screen type. Startup values without a case here
            // do nothing when the logo is tapped.
            logoView.setOnClickListener(v -> {
                Application app = (Application) getApplicationContext();

                switch (app.getStartupActivity()) {
                    case PROGRAM:
                        onShowKlackView(SCREEN_TYPE_PROGRAM);
                        break;
                    case OVERVIEW:
                        onShowKlackView(SCREEN_TYPE_OVERVIEW);
                        break;
                    case HIGHLIGHTS:
                        onShowKlackView(SCREEN_TYPE_TIPS);
                        break;
                    case CHANNELS:
                        onShowKlackView(SCREEN_TYPE_CHANNELS);
                        break;
                    case TVPLANER:
                        onShowKlackView(SCREEN_TYPE_TVPLANER);
                        break;
                    case STREAMING:
                        onShowKlackView(SCREEN_TYPE_STREAMING);
                        break;
                }
            });
        }

        // The listener compares the window decor height with the height of this root view. A large
        // difference means something, such as the soft keyboard, has shrunk the content.
        final View contentView = findViewById(R.id.root);

        // hides the bottom navigation while the soft keyboard takes up the screen
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Window window = getWindow();

                if (window == null)  { return; }

                View decor = window.getDecorView();
                if (decor == null)   { return; }

                final int decorHeight = decor.getHeight();
                final int contentHeight = contentView.getHeight();

                // Both heights are 0 before the first layout pass. Without these checks the
                // difference would be meaningless.
                if (decorHeight == 0)   { return; }
                if (contentHeight == 0) { return; }

                final View navigationBottom = findViewById(R.id.nav_bottom);
                // Any tag set on the bottom navigation view switches this hiding and showing off
                // for that screen.
                if (navigationBottom != null && navigationBottom.getTag() != null) { return; }

                // For example, a decor of 2000 px and content of 1100 px give a difference of 900
                // px. At a density of 3, 150 dp is 450 px, so the bottom navigation is hidden.
                // Once the difference falls back below the threshold, it is shown again.
                float heightDiff = decorHeight - contentHeight;
                float EPS = MetricUtil.dpToPx(150, AbstractActivity.this);

                if (heightDiff > EPS) {
                    if (navigationBottom != null) {
                        if (navigationBottom.getVisibility() != View.GONE) {
                            navigationBottom.setVisibility(View.GONE);
                            navigationBottom.requestLayout();
                            View shortMsg = findViewById(de.gong.base.R.id.shortmessage);
                            if (shortMsg != null) {
                                shortMsg.requestLayout();
                            }
                        }
                    }
                }
                else {
                    if (navigationBottom != null) {
                        if (navigationBottom.getVisibility() != View.VISIBLE) {
                            // Focus is cleared in the main frame first. Showing the bar is then
                            // posted, so it happens after the current layout pass rather than
                            // inside it. The posted runnable looks the view up by id again.
                            SoftInputUtil.clearFocus(findViewById(de.gong.base.R.id.mainframe));
                            navigationBottom.post(new Runnable() {

                                @Override
                                public void run() {
                                    findViewById(R.id.nav_bottom).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            }
        };

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

        aDrawerViewGenres = (DrawerView) findViewById(R.id.drawer_genres);
        if (aDrawerViewGenres != null) {
            // The quick genre button stays selected while a genre filter is active, even after the
            // drawer closes. The main genre button only mirrors the drawer state.
            aDrawerViewGenres.setOnDrawerStateChangedListener((dv, isDrawerOpen) -> {
                View genreButton = aNavButtons.get(R.id.nav_btn_genres);
                if (genreButton != null) {
                    genreButton.setSelected(isDrawerOpen);
                }

                View quickGenreButton = aNavButtons.get(R.id.nav_btn_quick_genres);
                if (quickGenreButton != null) {
                    boolean selected = isDrawerOpen;
                    if (!selected) {
                        Intent intent = getIntent();
                        selected = intent.getIntExtra(EXTRA_GENRE, 0) != 0;
                    }
                    quickGenreButton.setSelected(selected);
                }
            });
        }

        View quickGenreButton = aNavButtons.get(R.id.nav_btn_quick_genres);
        if (quickGenreButton != null) {
            // A long press clears the genre, channel and used-time extras and refreshes in place.
            // If no genre extra is set, it returns false so the long click is not consumed.
            quickGenreButton.setOnLongClickListener(v -> {
                Intent intent = getIntent();

                if (intent.getIntExtra(EXTRA_GENRE, -1) != -1) {
                    intent.removeExtra(AbstractActivity.EXTRA_CHANNEL);
                    intent.removeExtra(AbstractActivity.EXTRA_GENRE);
                    intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);

                    if (aDrawerViewGenres != null) {
                        aDrawerViewGenres.closeDrawer();
                    }

                    doRefresh();
                    return true;
                }
                return false;
            });
        }

        View genreContainer = findViewById(R.id.recyclerViewGenres);
        if (genreContainer instanceof RecyclerView) {
            aGenreRecyclerView = (RecyclerView) genreContainer;
            // Fixed size and no item animator, so updating the selection rebinds without
            // animations or size recalculation.
            aGenreRecyclerView.setHasFixedSize(true);
            aGenreRecyclerView.setItemAnimator(null);

            // The adapter is built here but not attached. toggleDrawer attaches it on the first
            // open, and the click listener applies the genre and then closes all drawers.
            aGenreAdapter = new GenreRecyclerAdapter();

            aGenreAdapter.setOnGenreClickListener(genre -> {
                onGenreSelected(genre);
                closeDrawers(null);
            });
        }

        View channelGroupsContainer = findViewById(R.id.recyclerViewChannelGroups);
        if (channelGroupsContainer instanceof RecyclerView) {
            aChannelGroupsRecyclerView = (RecyclerView) channelGroupsContainer;
            aChannelGroupsRecyclerView.setHasFixedSize(true);
            aChannelGroupsRecyclerView.setItemAnimator(null);

            // The listener is attached only if a subclass has already set the adapter, for example
            // in setupLayout(). An adapter assigned later gets no channel group click listener.
            if (aChannelGroupsAdapter != null) {
                aChannelGroupsAdapter.setOnChannelGroupClickListener(this::onChannelGroupSelected);
            }
        }

        View timeContainer = findViewById(R.id.recyclerViewTime);
        if (timeContainer instanceof RecyclerView) {
            aTimeRecyclerView = (RecyclerView) timeContainer;
            aTimeRecyclerView.setHasFixedSize(true);
            aTimeRecyclerView.setItemAnimator(null);

            if (aTimeAdapter != null) {
                aTimeAdapter.setOnTimeClickListener(this::onTimeSelected);

                if (aTimeAdapter instanceof TimeStreamingRecyclerAdapter) {
                    ((TimeStreamingRecyclerAdapter) aTimeAdapter).setOnChannelClickListener(channelId -> {
                        // Channel id 0 is the all-streaming entry. It clears the genre, used time
                        // and channel, then refreshes when this is the streaming screen, or
                        // otherwise starts the streaming screen with the extras that createIntent
                        // carries over.
                        if (channelId == 0) {
                            Intent intent = sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this) ? getIntent()
                                    : createIntent(this, sActivityClasses[SCREEN_TYPE_STREAMING]);
                            intent.removeExtra(AbstractActivity.EXTRA_GENRE);
                            intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                            intent.removeExtra(AbstractActivity.EXTRA_CHANNEL);

                            if (sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this)) {
                                doRefresh();
                            }
                            else {
                                startActivity(intent);
                            }
                        }
                        else {
                            // A non-zero id is resolved through the session. Unknown ids are
                            // ignored. The drawers are closed in both cases.
                            Channel channel = AbstractSession.getChannelById(channelId);
                            if (channel != null) {
                                onChannelClicked(channel);
                            }
                        }
                        closeDrawers(null);
                    });
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard for any focused field in the main frame before the activity leaves
        // the foreground.
        SoftInputUtil.hideSoftKeyboardRecursive(getMainFrame());

        super.onPause();
    }

    protected void onNavClicked(View view) {
        if (view == null) { return; }

        // The three toggle cases re-read state in onRefresh through doRefresh. The screen cases
        // all go through onShowKlackView.
        switch (view.getId()) {
            case R.id.nav_btn_program:
            case R.id.nav_btn_quick_program:
                onShowKlackView(SCREEN_TYPE_PROGRAM);
                break;
            case R.id.nav_btn_overview:
            case R.id.nav_btn_quick_overview:
                onShowKlackView(SCREEN_TYPE_OVERVIEW);
                break;
            case R.id.nav_btn_tips:
            case R.id.nav_btn_quick_tips:
                onShowKlackView(SCREEN_TYPE_TIPS);
                break;
            case R.id.nav_btn_streaming:
            case R.id.nav_btn_quick_streaming:
                onShowKlackView(SCREEN_TYPE_STREAMING);
                break;
            case R.id.nav_btn_channels:
                onShowKlackView(SCREEN_TYPE_CHANNELS);
                break;
            case R.id.nav_btn_search:
            case R.id.btn_main_search:
                onShowKlackView(SCREEN_TYPE_SEARCH);
                break;
            case R.id.nav_btn_tvplaner:
                onShowKlackView(SCREEN_TYPE_TVPLANER);
                break;
            case R.id.nav_btn_edit_channels:
                onShowKlackView(SCREEN_TYPE_EDIT_CHANNELS);
                break;
            case R.id.nav_btn_toggle_channelgroup_mode: {
                // Three outcomes. If user groups are active, switch to the main groups. If the
                // user has no groups, show a dialog and switch nothing. Otherwise switch to user
                // groups. The channel group extra is dropped on a real switch, and doRefresh runs
                // in every case.
                Intent intent = getIntent();
                Session session = Session.getInstance();
                if (session.isCurrentUserChannelGroups()) {
                    session.switchCurrentToMain();
                    intent.removeExtra(EXTRA_CHANNELGROUP);
                }
                else if (session.isUserChannelGroupsEmpty()) {
                    Dialog dialog = new Dialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(evlator.klack.base.R.layout.popup_empty_settings);
                    // Button 0 opens the my-channels settings and button 1 starts login. Button 2
                    // and cancelling both only notify observers of the current channel groups,
                    // leaving the mode unchanged.
                    dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_0).setOnClickListener(v -> {
                        startActivity(SettingsActivity.createMyChannelsIntent(AbstractActivity.this));
                        dialog.dismiss();
                    });
                    dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_1).setOnClickListener(v -> {
                        onLoginClicked(null);
                        dialog.dismiss();
                    });
                    dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_2).setOnClickListener(v -> {
                        Session.getInstance().aCurrentChannelGroupsObservable.notifyChanged();
                        dialog.dismiss();
                    });
                    dialog.setOnCancelListener(dialogInterface -> Session.getInstance().aCurrentChannelGroupsObservable.notifyChanged());
                    dialog.show();
                }
                else {
                    session.switchCurrentToUser();
                    intent.removeExtra(EXTRA_CHANNELGROUP);
                }
                doRefresh();
            }
            break;
            case R.id.nav_btn_genres:
            case R.id.nav_btn_quick_genres:
                toggleDrawer(aDrawerViewGenres);
                break;
            case R.id.nav_btn_subscription:
                onShowKlackView(SCREEN_TYPE_SUBSCRIPTION);
                break;
            case R.id.nav_btn_edit_startup:
                onShowKlackView(SCREEN_TYPE_EDIT_STARTUP);
                break;
            case R.id.nav_btn_edit_profile:
                onShowKlackView(SCREEN_TYPE_EDIT_PROFILE);
                break;
            case R.id.nav_btn_privacy:
                onShowKlackView(SCREEN_TYPE_PRIVACY);
                break;
            case R.id.nav_btn_imprint:
                onShowKlackView(SCREEN_TYPE_IMPRINT);
                break;
            case R.id.nav_btn_login:
                onLoginClicked(view);
                break;
            case R.id.nav_btn_logout:
                onLogoutClicked(view);
                break;
            case R.id.nav_btn_contact:
                onMailToClicked(view, "mailto:contact@support.example");
                break;
            case R.id.nav_btn_toggle_alarm:
                // Flips the notification flag. The refresh makes onRefresh redraw the alarm toggle
                // label and background.
                WatchItemManager.setNotificationEnabled(this, !WatchItemManager.isNotificationEnabled(this));
                doRefresh();
                break;
        }
    }

    /**
     * Each of the three branches works the same way. An open drawer closes everything. A closed
     * drawer first closes the others, then opens. If its recycler view has no adapter yet, the
     * adapter is attached and opening waits for the resulting layout change.
     */
    private void toggleDrawer(View view) {
        if (view == null) { return; }

        if (aDrawerViewGenres == view) {
            if (aDrawerViewGenres.isDrawerOpen()) {
                closeDrawers(null);
            }
            else {
                closeDrawers(aDrawerViewGenres);

                // the adapter is attached lazily; the drawer opens after the first layout
                if (aGenreRecyclerView != null && aGenreRecyclerView.getAdapter() == null && aGenreAdapter != null) {
                    aGenreRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // The listener removes itself so it fires only for the first layout
                            // after setAdapter. The open is posted so it runs after that layout
                            // pass has finished.
                            view.removeOnLayoutChangeListener(this);
                            view.post(() -> {
                                aDrawerViewGenres.openDrawer();
                            });
                        }
                    });
                    aGenreRecyclerView.setAdapter(aGenreAdapter);
                }
                else {
                    aDrawerViewGenres.openDrawer();
                }
            }
        }
        else if (aDrawerViewChannelGroups == view) {
            if (aDrawerViewChannelGroups.isDrawerOpen()) {
                closeDrawers(null);
            }
            else {
                closeDrawers(aDrawerViewChannelGroups);

                if (aChannelGroupsRecyclerView != null && aChannelGroupsRecyclerView.getAdapter() == null && aChannelGroupsAdapter != null) {
                    aChannelGroupsRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            view.removeOnLayoutChangeListener(this);
                            view.post(() -> {
                                aDrawerViewChannelGroups.openDrawer();
                            });
                        }
                    });
                    aChannelGroupsRecyclerView.setAdapter(aChannelGroupsAdapter);
                }
                else {
                    aDrawerViewChannelGroups.openDrawer();
                }
            }
        }
        else if (aDrawerViewTime == view) {
            if (aDrawerViewTime.isDrawerOpen()) {
                closeDrawers(null);
            }
            else {
                closeDrawers(aDrawerViewTime);

                if (aTimeRecyclerView != null && aTimeRecyclerView.getAdapter() == null && aTimeAdapter != null) {
                    aTimeRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            view.removeOnLayoutChangeListener(this);
                            view.post(() -> {
                                aDrawerViewTime.openDrawer();
                            });
                        }
                    });
                    aTimeRecyclerView.setAdapter(aTimeAdapter);
                }
                else {
                    aDrawerViewTime.openDrawer();
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // These two drawers are looked up here, after onCreate. During onCreate and setupLayout
        // they are still null. Both report to onDrawerStateChanged, which closes the other drawers
        // when one opens.
        aDrawerViewChannelGroups = (DrawerView) findViewById(R.id.klack_channelgroups);
        if (aDrawerViewChannelGroups != null) {
            aDrawerViewChannelGroups.setOnDrawerStateChangedListener(this::onDrawerStateChanged);
        }

        aDrawerViewTime = (DrawerView) findViewById(R.id.klack_time);
        if (aDrawerViewTime != null) {
            aDrawerViewTime.setOnDrawerStateChangedListener(this::onDrawerStateChanged);
        }

        aDrawerLayout = findViewById(R.id.drawer);
        // The drawer layout is required. Without it the dereference here throws, and the menu
        // button below cannot work.
        aDrawerNavigation = aDrawerLayout.findViewById(R.id.nav_drawer);

        findViewById(R.id.btn_main_menu).setOnClickListener(v -> {
            if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                aDrawerLayout.closeDrawer(aDrawerNavigation);
            }
            else {
                aDrawerLayout.openDrawer(aDrawerNavigation);
            }
        });

        // Opening or starting to drag the navigation drawer closes the three side drawers. Passing
        // aDrawerLayout as the excluded drawer keeps closeDrawers from closing the navigation
        // drawer itself.
        DrawerLayout.DrawerListener listener = new DrawerLayout.SimpleDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
                closeDrawers(aDrawerLayout);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (!aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                    closeDrawers(aDrawerLayout);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the navigation drawer scrolls its content back to the top and empties
                // the quick search field. The next open then starts fresh.
                if (drawerView == aDrawerNavigation) {
                    View scrollView = ViewUtil.findViewByClass(drawerView, ScrollView.class);
                    if (scrollView != null) {
                        scrollView.scrollTo(0, 0);
                    }

                    // clear quick search
                    View view = drawerView.findViewById(R.id.quicksearch);
                    if (view instanceof TextView) {
                        ((TextView) view).setText("");
                        SoftInputUtil.hideSoftKeyboard(view);
                    }
                }
            }
        };
        aDrawerLayout.addDrawerListener(listener);
    }

    /**
     * Returns SCREEN_TYPE_NONE (-1) when the extra is missing. That is why createIntent forwards
     * only values of 0 or more.
     */
    protected int getCurrentKlackView() {
        Intent intent = getIntent();
        return intent.getIntExtra("klackview", SCREEN_TYPE_NONE);
    }

    /**
     * View-taking overload for layout click handlers. It behaves exactly like the system back
     * action.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open drawer. The activity goes back only if nothing was open.
        if (!closeDrawers(null)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRefresh() {
        // Brings the drawers' selections and the navigation buttons in line with the current
        // intent extras and session state. The handlers trigger it through doRefresh after editing
        // the intent.
        Intent intent = getIntent();

        Session session = Session.getInstance();

        if (aGenreAdapter != null) {
            aGenreAdapter.setSelectedGenre(intent.getIntExtra(AbstractActivity.EXTRA_GENRE, 0));
        }

        if (aChannelGroupsAdapter != null) {
            ChannelGroup channelGroup = getCurrentChannelGroup();
            if (channelGroup != null) {
                aChannelGroupsAdapter.setSelectedChannelGroup(channelGroup.getId());
            }
        }

        if (aTimeAdapter != null) {
            // A missing hint (-1) selects Time.Now. For example, a stored Time.Tomorrow.ordinal()
            // selects Tomorrow in the time drawer.
            int timeHint = intent.getIntExtra(AbstractActivity.EXTRA_TIME_HINT, -1);
            Time time = timeHint != -1 ? Time.values()[timeHint] : Time.Now;
            aTimeAdapter.setSelectedTime(time);
        }

        // The stream channel selection is shown only on the streaming screen. A missing channel
        // extra yields 0.
        if (aTimeAdapter instanceof TimeStreamingRecyclerAdapter
                && sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this)) {
            int channelId = getIntent().getIntExtra(AbstractActivity.EXTRA_CHANNEL, 0);
            ((TimeStreamingRecyclerAdapter) aTimeAdapter).setSelectedStreamChannel(channelId);
        }

        // Login and logout buttons are kept mutually exclusive by session presence.
        boolean hasSession = session.hasSession();
        View loginButton = aNavButtons.get(R.id.nav_btn_login);
        if (loginButton != null) { loginButton.setVisibility(hasSession ? View.GONE : View.VISIBLE); }

        View logoutButton = aNavButtons.get(R.id.nav_btn_logout);
        if (logoutButton != null) { logoutButton.setVisibility(hasSession ? View.VISIBLE : View.GONE); }

        View view = findViewById(R.id.nav_btn_toggle_channelgroup_mode);
        if (view != null) {
            String text;
            int drawableId;
            View viewText = view.findViewById(R.id.nav_text_toggle_channgelgroup_mode);
            if (viewText instanceof TextView) {
                // The label and background reflect the active group set. Text is replaced only
                // when it differs, which avoids needless relayouts.
                if (session.isCurrentUserChannelGroups()) {
                    text = "\u00a0an";
                    drawableId = evlator.klack.base.R.drawable.ic_toggle_a;
                }
                else {
                    text = "aus";
                    drawableId = evlator.klack.base.R.drawable.ic_toggle_i;
                }
                viewText.setBackgroundResource(drawableId);
                if (!TextUtils.equals(((TextView) viewText).getText(), text)) {
                    ((TextView) viewText).setText(text);
                }
            }
        }

        view = aNavButtons.get(R.id.nav_btn_subscription);
        if (view != null) {
            // Shown only when the subclass reports subscription support and the payment resource
            // flag is true.
            view.setVisibility(hasSubscriptionSupport()
                    && getResources().getBoolean(de.gong.base.R.bool.hasGooglePlayPayment)
                            ? View.VISIBLE
                            : View.GONE);
        }

        view = aNavButtons.get(R.id.nav_btn_toggle_alarm);
        if (view != null) {
            String text;
            int drawableId;
            View viewText = view.findViewById(R.id.nav_text_toggle_alarm);
            if (viewText instanceof TextView) {
                boolean isAlarmEnabled = WatchItemManager.isNotificationEnabled(this);
                if (isAlarmEnabled) {
                    text = "\u00a0an";
                    drawableId = evlator.klack.base.R.drawable.ic_toggle_a;
                }
                else {
                    text = "aus";
                    drawableId = evlator.klack.base.R.drawable.ic_toggle_i;
                }
                viewText.setBackgroundResource(drawableId);
                if (!TextUtils.equals(((TextView) viewText).getText(), text)) {
                    ((TextView) viewText).setText(text);
                }
            }
        }

        view = aNavButtons.get(R.id.nav_btn_quick_genres);
        if (view != null) {
            // The quick genre button is selected whenever a genre is set, or when none is set but
            // the genre drawer is open.
            int genreId = getIntent().getIntExtra(EXTRA_GENRE, 0);
            boolean selected;
            if (genreId == 0) {
                selected = aDrawerViewGenres != null && aDrawerViewGenres.isDrawerOpen();
            }
            else {
                selected = true;
            }
            view.setSelected(selected);

            View imageView = view.findViewById(de.gong.base.R.id.image);
            if (imageView instanceof ImageView) {
                Object oldGenreId = imageView.getTag();
                if ( !int.class.isInstance(oldGenreId)
                   || int.class.cast(oldGenreId).intValue() != genreId) {
                    imageView.setTag(genreId);
                    // Genre 0 gets the plain drawable and any other genre its active drawable. The
                    // genre id is stored as the image's tag.
                    if (genreId == 0) {
                        ((ImageView) imageView).setImageDrawable(GenreUtils.getDrawable(this, genreId));
                    }
                    else {
                        ((ImageView) imageView).setImageDrawable(GenreUtils.getActiveDrawable(this, genreId));
                    }
                }
            }
        }

        Configuration configuration = getResources().getConfiguration();
        // Layout is rearranged for the current configuration before the superclass refresh runs.
        rearrange(configuration);

        super.onRefresh();

        SharedPreferences sharedPrefs = getSharedPreferences("extra_preferences", MODE_PRIVATE);
        // A pending request stores a KlackViewEnum ordinal under "toOpenView". If this activity is
        // not the class mapped to that view, campaign data is tracked and the subscription screen
        // opens. The keys are removed afterwards in either case, so each request is handled once.
        int klackViewOrdinal = sharedPrefs.getInt("toOpenView", -1);
        if (-1 != klackViewOrdinal) {
            KlackViewEnum klackView = KlackViewEnum.values()[klackViewOrdinal];
            Class<?> klackClass = ActivityDistributor.getDACByView(this, klackView);
            if (getClass() != klackClass) {
                String layerData = sharedPrefs.getString("extra_layer_data", null);
                trackCampaignData(layerData, "Einstellungen/Kaufen");
                onShowKlackView(SCREEN_TYPE_SUBSCRIPTION);
            }

            sharedPrefs.edit().remove("extra_layer_id").remove("extra_layer_data").remove("toOpenView").apply();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping the cached views and parked data releases references to views of this activity.
        mResources.clear();
        aParkData = null;

        super.onDestroy();
    }

    @Override
    protected void onSessionStop() {
        // Web view caches are cleared whenever the session stops.
        WebView.clearCache(this);
        super.onSessionStop();
    }

    /**
     * Codes 7 to 12 open specific settings or info intents and return early. Other codes index
     * sActivityClasses, so code must lie within 0 to 13. For example, code 4 starts
     * ChannelsActivity, code 13 hits a null slot and does nothing, and a code matching the current
     * class only closes the navigation drawers.
     */
    public void onShowKlackView(int code) {
        if (code == SCREEN_TYPE_SUBSCRIPTION) {
            hideFloating();
            startActivity(SettingsActivity.createSubscriptionIntent(this));
            return;
        }

        if (code == SCREEN_TYPE_EDIT_CHANNELS) {
            hideFloating();
            startActivity(SettingsActivity.createMyChannelsIntent(this));
            return;
        }

        if (code == SCREEN_TYPE_EDIT_PROFILE) {
            hideFloating();
            startActivity(SettingsActivity.createProfileIntent(this));
            return;
        }

        if (code == SCREEN_TYPE_EDIT_STARTUP) {
            hideFloating();
            startActivity(SettingsActivity.createStartupActivityIntent(this));
            return;
        }

        if (code == SCREEN_TYPE_IMPRINT) {
            hideFloating();
            startActivity(InfoActivity.createImprintIntent(this));
            return;
        }

        if (code == SCREEN_TYPE_PRIVACY) {
            hideFloating();
            startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
            return;
        }

        Class<? extends Activity> clazz = sActivityClasses[code];
        if (clazz != null) {
            if (getClass() == clazz) {
                if (aDrawerLayout != null) {
                    aDrawerLayout.closeDrawers();
                }
            }
            else if (Activity.class.isAssignableFrom(clazz)) {
                hideFloating();
                // includeKlackView is false, so the new screen does not inherit this screen's view
                // code.
                startActivity(createIntent(this, clazz.asSubclass(Activity.class), false));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The handlers edit getIntent()'s extras in place. Saving them here lets
        // onRestoreInstanceState bring those edits back after the activity is recreated.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        outState.putParcelable("_intent_extras", extras);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("_intent_extras")) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Every current key is removed first, so keys absent from the saved bundle do not
                // survive the restore.
                for (String key : extras.keySet()) {
                    intent.removeExtra(key);
                }
            }

            extras = (Bundle) savedInstanceState.getParcelable("_intent_extras");
            if (extras != null) {
                getIntent().putExtras(extras);
            }
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Puts back the main-frame content parked in onStop, once, and then drops the parked data.
        if (aParkData != null) {
            aParkData.restore();
            aParkData = null;
        }

        // onStop detached the genre adapter. Any drawer that is open at start gets its adapter
        // attached again so its list is populated.
        if (aDrawerViewGenres != null && aDrawerViewGenres.isDrawerOpen()) {
            if (aGenreRecyclerView != null && aGenreAdapter != null) {
                aGenreRecyclerView.setAdapter(aGenreAdapter);
            }
        }

        if (aDrawerViewChannelGroups != null && aDrawerViewChannelGroups.isDrawerOpen()) {
            if (aChannelGroupsRecyclerView != null && aChannelGroupsAdapter != null) {
                aChannelGroupsRecyclerView.setAdapter(aChannelGroupsAdapter);
            }
        }

        if (aDrawerViewTime != null && aDrawerViewTime.isDrawerOpen()) {
            if (aTimeRecyclerView != null && aTimeAdapter != null) {
                aTimeRecyclerView.setAdapter(aTimeAdapter);
            }
        }
    }

    @Override
    protected void onStop() {
        // A stop that is not finishing halts web view loading and parks the main frame for
        // onStart. A finishing stop instead loads about:blank into every web view inside the
        // frame.
        if (!isFinishing()) {
            WebView.stopLoading(getMainFrame(), true);
            aParkData = ViewParkingUtils.parkView(getMainFrame());
        }
        else {
            for (WebView wv : WebView.getWebViews(getMainFrame())) {
                WebView.loadUrl(wv, "about:blank", false);
            }
        }

        // Only the genre list is detached here. The channel group and time adapters stay attached
        // across stop and start.
        if (aGenreRecyclerView != null) { aGenreRecyclerView.setAdapter(null); }

        super.onStop();
    }

    /**
     * A layoutId of -1 empties and hides the top panel. A layoutId of 0 leaves it unchanged. Any
     * other id is inflated unless the panel already holds a single child tagged with that id. A
     * single child must carry the Integer tag set below, otherwise the comparison fails.
     */
    protected final void setNavigationTop(int layoutId) {
        ViewGroup panel = findViewById(R.id.nav_top);

        if (layoutId == -1) {
            panel.removeAllViews();
            panel.setVisibility(View.GONE);
        }
        else if (layoutId != 0) {
            panel.setVisibility(View.VISIBLE);
            if (panel.getChildCount() == 1) {
                if (((Integer) panel.getChildAt(0).getTag()).intValue() == layoutId) {
                    return;
                }
                panel.removeAllViews();
            }
            View.inflate(this, layoutId, panel);
            panel.getChildAt(0).setTag(Integer.valueOf(layoutId));
        }
    }

    protected void setupLayout() {}

    /**
     * contentId 0 leaves the main frame as it is. -1 removes the current views. Any other id shows
     * that layout's views, inflating only the first time and reusing the cached views after that.
     */
    protected void setupLayout(int titleId, int contentId) {
        setNavigationTop(titleId);

        ViewGroup frame = getMainFrame();

        if (contentId != 0) {
            // The views currently in the frame. They are removed at the end if they differ from
            // the views now shown.
            View[] oldViews = ViewUtil.getViews(frame);
            View[] newViews = null;

            if (contentId != -1) {
                newViews = mResources.get(contentId);
                if (newViews == null) {
                    View.inflate(this, contentId, frame);

                    // The old view count is passed to ViewUtil.getViews so that the array cached
                    // under contentId is taken relative to the views that were already present.
                    mResources.put(contentId, newViews = ViewUtil.getViews(frame,
                            oldViews != null ? oldViews.length : 0));
                }
                else if (!Arrays.equals(newViews, oldViews)) {
                    // Cached views that are not on screen are added back. For example, after
                    // switching from layout A to B and back, A's cached views return and B's are
                    // removed below.
                    for (View v : newViews) { frame.addView(v); }
                }
                else {
                    // The same views are already shown, so they are only measured again at exactly
                    // the frame's current size.
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(frame.getWidth(), View.MeasureSpec.EXACTLY);
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY);
                    for (View v : newViews) { v.measure(widthMeasureSpec, heightMeasureSpec); }
                }
            }

            // Old views are removed only when they differ from the views now shown. The keyboard
            // is hidden and any web views inside stop loading before removal.
            if (oldViews != null && !Arrays.equals(oldViews, newViews)) {
                SoftInputUtil.hideSoftKeyboardRecursive(oldViews);

                for (View view : oldViews) {
                    WebView.stopLoading(view, true);
                    frame.removeView(view);
                }
            }
        }
    }

    protected boolean isInCache(int layoutId) {
        return mResources.get(layoutId) != null;
    }

    /**
     * Returns the cached views only when every one of them still has a parent. An uncached layout,
     * an empty array, or any detached view yields null.
     */
    protected View[] getOnScreen(int layoutId) {
        View[] resources = mResources.get(layoutId);

        if (resources != null && resources.length > 0) {
            for (View view : resources) {
                if (view.getParent() == null) {
                    return null;
                }
            }
            return resources;
        }
        return null;
    }

    protected boolean isOnScreen(int layoutId) {
        return getOnScreen(layoutId) != null;
    }

    /**
     * Always targets the program screen, editing it in place when it is the current screen.
     * Choosing the genre already set, or genre 0, removes the filter. For example, choosing genre
     * 5 while 5 is set clears it.
     */
    protected void onGenreSelected(int genreId) {
        Intent intent = sActivityClasses[SCREEN_TYPE_PROGRAM].isInstance(this)
                ? getIntent()
                : createIntent(this, sActivityClasses[SCREEN_TYPE_PROGRAM]);

        int old = intent.getIntExtra(EXTRA_GENRE, 0);
        if (old != genreId) {
            if (genreId == 0) {
                intent.removeExtra(EXTRA_GENRE);
            }
            else {
                intent.putExtra(EXTRA_GENRE, genreId);

                // A set genre also drops a channel group that contains only streaming channels.
                // Any channel filter is removed whenever the genre changes.
                int channelGroupId = intent.getIntExtra(EXTRA_CHANNELGROUP, 0);
                if (channelGroupId != 0) {
                    ChannelGroup group = AbstractSession.getCurrentChannelGroupById(channelGroupId);
                    if (group != null) {
                        if (group.containsStreamingChannelsOnly()) {
                            intent.removeExtra(EXTRA_CHANNELGROUP);
                        }
                    }
                }
            }
            intent.removeExtra(EXTRA_CHANNEL);

        }
        else {
            intent.removeExtra(EXTRA_GENRE);
        }

        // Identity comparison tells an in-place edit from a new intent. Only the in-place path
        // also drops the used time and refreshes.
        if (intent == getIntent()) {
            intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);

            doRefresh();
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * isChecked selects user channel groups. When the requested mode is already active, the method
     * returns at once without a refresh.
     */
    public void onChannelGroupModeChanged(CompoundButton buttonView, boolean isChecked) {
        Intent intent = getIntent();

        Session session = Session.getInstance();

        if (isChecked) {
            if (session.isCurrentUserChannelGroups()) {
                return;
            }

            if (session.isUserChannelGroupsEmpty()) {
                // While a refresh is running, no dialog is shown.
                if (isRefreshing()) { return; }

                Dialog dialog = new Dialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(evlator.klack.base.R.layout.popup_empty_settings);
                dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_0).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startActivity(SettingsActivity.createMyChannelsIntent(AbstractActivity.this));
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_1).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onLoginClicked(null);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(evlator.klack.base.R.id.popupdialog_button_2).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Session.getInstance().aCurrentChannelGroupsObservable.notifyChanged();
                        dialog.dismiss();
                    }
                });

                dialog.setOnCancelListener(dialogInterface -> Session.getInstance().aCurrentChannelGroupsObservable.notifyChanged());
                dialog.show();

                // A refresh follows showing the dialog, even though the mode was not switched.
                doRefresh();
                return;
            }
            else {
                session.switchCurrentToUser();
            }
        }
        else {
            if (session.isCurrentMainChannelGroups()) {
                return;
            }
            session.switchCurrentToMain();
        }
        // After a real switch, the old channel group id no longer applies and is dropped before
        // refreshing.
        intent.removeExtra(EXTRA_CHANNELGROUP);

        doRefresh();
    }

    public void onLoginClicked(View view) {
        // The login screen never opens another login screen on top of itself. A null intent from
        // LoginActivity.createIntent starts nothing.
        if ( !(this instanceof LoginActivity)) {
            hideFloating();

            Intent resultIntent = LoginActivity.createIntent(this);
            if (resultIntent != null) {
                startActivityForResult(resultIntent, REQUEST_CODE_LOGIN);
            }
        }
    }

    public void onLogoutClicked(View view) {
        hideFloating();

        Intent resultIntent = LogoutProgressActivity.createIntent(this);
        startActivityForResult(resultIntent, REQUEST_CODE_LOGOUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched by request code. Every result, including codes not listed, is
        // also handed to PaymentVault afterwards.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                onHandleLoginResult(resultCode, data);
                break;
            case REQUEST_CODE_LOGIN_NEEDED:
                onHandleLoginNeededResult(resultCode, data);
                break;
            case REQUEST_CODE_LOGOUT:
                onHandleLogoutResult(resultCode, data);
                break;
            case REQUEST_CODE_REGISTER:
                onHandleRegisterResult(resultCode, data);
                break;
            case REQUEST_CODE_REMEMBER:
                onHandleRememberResult(resultCode, data);
                break;
        }
        PaymentVault.handleActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onHandleRegisterResult(int resultCode, Intent data) {
        // Requires the login subframe with all the register and login fields to be present. A
        // missing view would make these casts and calls fail.
        View frame = findViewById(R.id.subframe_login);

        // clear passwords
        ((TextView) frame.findViewById(R.id.myklackRegisterPassword)).setText("");
        ((TextView) frame.findViewById(R.id.myklackRegisterPasswordRepeat)).setText("");

        // Passwords are cleared whatever the result. On success the other register fields are
        // emptied, the username is copied into the login form and the login password field gets
        // focus. Messages last 10 s on success and 5 s on failure.
        if (resultCode == Activity.RESULT_OK) {
            // clear most fields
            ((TextView) frame.findViewById(R.id.myklackRegisterUsername)).setText("");
            ((TextView) frame.findViewById(R.id.myklackRegisterEmail)).setText("");
            ((CompoundButton) frame.findViewById(R.id.myklackRegisterAgb)).setChecked(false);

            // set focus in login:
            ((TextView) frame.findViewById(R.id.myklackLoginUsername)).setText(data != null ? data.getStringExtra(AbstractActivity.EXTRA_USERNAME) : null);

            ((TextView) frame.findViewById(R.id.myklackLoginPassword)).setOnFocusChangeListener(null);
            ((TextView) frame.findViewById(R.id.myklackLoginPassword)).setText("");
            ((TextView) frame.findViewById(R.id.myklackLoginPassword)).requestFocus();

            if (data != null && data.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(), data.getStringExtra("registerProgressMessage"), 10000L);
            }
            else {
                setShortMessage(getIntent(), 10000L, de.gong.base.R.string.textShortMessageRegisterSuccess);
            }
        }
        else {
            if (data != null && data.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(), data.getStringExtra("registerProgressMessage"), 5000L);
            }
            else {
                setShortMessage(getIntent(), 5000L, de.gong.base.R.string.textShortMessageRegisterFailed);
            }
        }
    }

    protected void onHandleLoginResult(int resultCode, Intent data) {
        // Inside LoginActivity, success starts the stored target intent if there is one, passes
        // the result data on and finishes. Elsewhere it shows the returned message or a greeting
        // with the session's username. Result codes other than OK and CANCELED are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (this instanceof LoginActivity) {
                if (getIntent().hasExtra(AbstractActivity.EXTRA_TARGET)) {
                    startActivity((Intent) getIntent().getParcelableExtra(AbstractActivity.EXTRA_TARGET));
                }
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else {
                if (data != null && data.hasExtra(AbstractActivity.EXTRA_LOGIN_MESSAGE)) {
                    setShortMessage(getIntent(), data.getStringExtra(AbstractActivity.EXTRA_LOGIN_MESSAGE));
                }
                else {
                    Session session = Session.getInstance();

                    setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageLoginSuccessName, session.getUsername().toString());
                }
            }
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            if (data != null && data.hasExtra(AbstractActivity.EXTRA_LOGIN_MESSAGE)) {
                setShortMessage(getIntent(), data.getStringExtra(AbstractActivity.EXTRA_LOGIN_MESSAGE), 5000L);
            }
        }
    }

    protected void onHandleRememberResult(int resultCode, Intent data) {
        // RESULT_OK (-1) and RESULT_CANCELED (0) are skipped. Code n maps to ModificationResult
        // ordinal n - 1, so resultCode 1 selects values()[0]. data must be non-null for any code
        // of 1 or more.
        if (resultCode >= 1) {
            // Prefers "itemId" and falls back to the "broadcastId" that onBroadcastRemember puts
            // on the request.
            long id = data.getLongExtra("itemId", Long.MIN_VALUE);
            if (id == Long.MIN_VALUE) {
                id = data.getLongExtra("broadcastId", Long.MIN_VALUE);
            }

            ModificationResult result = ModificationResult.values()[resultCode - 1];
            switch (result) {
                case Added:
                    // Benachrichtigungen einschalten, falls die Sendung eine Erinnerung hat
                    firstEnableAlarm(id);
                    return;
                case Changed:
                    // Benachrichtigungen einschalten, falls die Sendung eine Erinnerung hat
                    firstEnableAlarm(id);
                    return;
                case Failure:
                    if (data.hasExtra("rememberSelectionMessage")) {
                        setShortMessage(getIntent(),
                                "Ein Fehler ist im Meine Sendungen aufgetreten:\n" +
                                        data.getStringExtra("rememberSelectionMessage"),
                                5000L);
                    }
                    else {
                        setShortMessage(getIntent(), "Ein Fehler ist im Meine Sendungen aufgetreten.", 5000L);
                    }
                    break;
                case Nothing:
                    // Benachrichtigungen einschalten, falls die Sendung eine Erinnerung hat
                    firstEnableAlarm(id);
                    return;
                case LimitReached:
                    setShortMessage(getIntent(), "Die maximale Anzahl gemerkter Sendungen wurde bereits erreicht.", 2000L);
                    break;
            }
        }
    }

    /**
     * Any result other than OK finishes this activity.
     */
    private void onHandleLoginNeededResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            finish();
        }
    }

    private void onHandleLogoutResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageLogoutSuccess);
        }
        else {
            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageLogoutFailure);
        }
    }

    public void onHideChannelGroups(View view) {
        if (aDrawerViewChannelGroups != null) {
            aDrawerViewChannelGroups.closeDrawer();
        }
    }

    public void onShowChannelGroups(View view) {
        if (aDrawerViewChannelGroups != null) {
            aDrawerViewChannelGroups.openDrawer();
        }
        // Opening the channel group drawer always closes the time drawer.
        onHideTime(true);
    }

    public void onToggleChannelGroups(View view) {
        toggleDrawer(aDrawerViewChannelGroups);
    }

    private void onHideTime(boolean immediately) {
        if (aDrawerViewTime != null) {
            aDrawerViewTime.closeDrawer();
        }
    }

    public void onToggleTime(View view) {
        toggleDrawer(aDrawerViewTime);
    }

    /**
     * From the streaming screen, a plain new Intent to the program screen is built, without the
     * extras createIntent would copy, and started. Elsewhere the current intent is edited and
     * refreshed in place, and the channel group drawer is closed.
     */
    protected void onChannelGroupSelected(int channelGroupId) {
        Intent intent;

        if (sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this)) {
            closeDrawers(null);

            intent = new Intent(this, sActivityClasses[SCREEN_TYPE_PROGRAM]);
        }
        else {
            intent = getIntent();
        }

        intent.removeExtra(AbstractActivity.EXTRA_CHANNEL);

        // die Zeit wird nur gelöscht, wenn "jetzt" gewählt war
        if (intent.getIntExtra(EXTRA_TIME_HINT, -1) == Time.Now.ordinal()) {
            intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS);
        }

        intent.putExtra(EXTRA_CHANNELGROUP, channelGroupId);

        // A group that holds only streaming channels also drops the genre filter.
        if (channelGroupId != 0) {
            ChannelGroup group = AbstractSession.getCurrentChannelGroupById(channelGroupId);
            if (group != null) {
                if (group.containsStreamingChannelsOnly()) {
                    intent.removeExtra(EXTRA_GENRE);
                }
            }
        }

        if (sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this)) {
            startActivity(intent);
        }
        else {
            doRefresh();

            onHideChannelGroups(null);
        }
    }

    protected void onChannelClicked(Channel channel) {
        // A streaming channel opens the streaming screen, any other the program screen. On the
        // matching screen the intent is edited in place and refreshed.
        int screenType = channel.isStreaming ? SCREEN_TYPE_STREAMING : SCREEN_TYPE_PROGRAM;

        Intent intent = sActivityClasses[screenType].isInstance(this)
                ? getIntent()
                : createIntent(this, sActivityClasses[screenType]);

        intent.removeExtra(AbstractActivity.EXTRA_GENRE);
        intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
        intent.putExtra(AbstractActivity.EXTRA_CHANNEL, channel.getId());

        if (sActivityClasses[screenType].isInstance(this)) {
            doRefresh();
        }
        else {
            startActivity(intent);
        }
    }

    /**
     * From the streaming screen, the selection is written to a fresh program-screen intent that is
     * started. Elsewhere the current intent is edited and refreshed. Each case sets the time hint.
     * Only Now, Today, Tomorrow and DayAfterTomorrow also set the tips hint.
     */
    public void onTimeSelected(Time time) {
        Intent intent = sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this)
                ? new Intent(this, sActivityClasses[SCREEN_TYPE_PROGRAM])
                : getIntent();

        switch (time) {
            case Now:
            case Today:
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
                intent.putExtra(EXTRA_TIPS_TIME_HINT, time.ordinal());
                break;
            case Soon: {
                long timeInMillis = System.currentTimeMillis();
                // One hour ahead in epoch seconds, rounded down to a full minute. For example,
                // 1,700,000,000,123 ms becomes 1,700,000,000 s, plus 3600 gives 1,700,003,600, and
                // subtracting the remainder 20 gives 1,700,003,580.
                timeInMillis = timeInMillis / 1000 + 3600;

                timeInMillis -= timeInMillis % 60; // erzwinge glatte zeit

                intent.putExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, (int) timeInMillis);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
            }
            break;
            case PrimeTime: {
                // Today at 20:15:00 local time. Leftover milliseconds are removed by the division
                // to seconds.
                Calendar calendar = Calendar.getInstance();

                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, 15);
                calendar.set(Calendar.SECOND, 0);

                long timeHint = calendar.getTimeInMillis();
                timeHint /= 1000;

                intent.putExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, (int) timeHint);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
            }
            break;
            case NightTime: {
                Calendar calendar = Calendar.getInstance();

                calendar.set(Calendar.HOUR_OF_DAY, 22);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                long timeHint = calendar.getTimeInMillis();
                timeHint /= 1000;

                intent.putExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, (int) timeHint);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
            }
            break;
            case Tomorrow: {
                // The current time of day one calendar day ahead, with seconds set to 0.
                // Day-after-tomorrow and yesterday use the same scheme with +2 and -1.
                Calendar calendar = Calendar.getInstance();

                calendar.add(Calendar.DAY_OF_YEAR, 1);

                calendar.set(Calendar.SECOND, 0);

                long timeHint = calendar.getTimeInMillis();
                timeHint /= 1000;

                intent.putExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, (int) timeHint);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
                intent.putExtra(EXTRA_TIPS_TIME_HINT, time.ordinal());
            }
            break;
            case DayAfterTomorrow: {
                Calendar calendar = Calendar.getInstance();

                calendar.add(Calendar.DAY_OF_YEAR, 2);

                calendar.set(Calendar.SECOND, 0);

                long timeHint = calendar.getTimeInMillis();
                timeHint /= 1000;

                intent.putExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, (int) timeHint);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
                intent.putExtra(EXTRA_TIPS_TIME_HINT, time.ordinal());
            }
            break;
            case Yesterday: {
                Calendar calendar = Calendar.getInstance();

                calendar.add(Calendar.DAY_OF_YEAR, -1);

                calendar.set(Calendar.SECOND, 0);

                long timeHint = calendar.getTimeInMillis();
                timeHint /= 1000;

                intent.putExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, (int) timeHint);
                intent.removeExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS_USED);
                intent.putExtra(AbstractActivity.EXTRA_TIME_HINT, time.ordinal());
            }
            break;
            case OtherDateTime: {
                // The picker starts at the screen's current time. A tap on the picker's outer view
                // or a cancel marks it cancelled. Otherwise dismissal applies the chosen millis
                // through onTimeSelected(long). This path returns early, leaving the detail extras
                // and refresh below untouched.
                mDialogCancelled = false;

                DateTimePickerNG dateTimePicker = new DateTimePickerNG(this, 0.7f) {

                    @Override
                    protected void onStart() {
                        super.onStart();

                        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        getView().setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mDialogCancelled = true;

                                dismiss();
                            }
                        });
                    }
                };
                dateTimePicker.setSelectedTimeInMillis(getCurrentUsedTime() * 1000L);

                dateTimePicker.setOnCancelListener(dialogInterface -> mDialogCancelled = true);
                dateTimePicker.setOnDismissListener(dialogInterface -> {
                    if (!mDialogCancelled) {
                        long millis = dateTimePicker.getSelectedTimeInMillis();
                        onTimeSelected(millis);
                    }
                });
                dateTimePicker.show();

                onHideTime(false);
                return;
            }
        }

        // Detail extras from a previously shown broadcast are dropped, so the refreshed listing
        // does not reopen it.
        intent.removeExtra("id");
        intent.removeExtra("startTime");
        intent.removeExtra("url");

        onHideTime(true);
        if (sActivityClasses[SCREEN_TYPE_STREAMING].isInstance(this)) {
            startActivity(intent);
        }
        else {
            doRefresh();
        }
    }

    /**
     * Epoch seconds from EXTRA_TIME_IN_SECONDS, or the current time when that extra is absent.
     */
    protected int getCurrentUsedTime() {
        int timeUsed = (int) (System.currentTimeMillis() / 1000);

        Intent intent = getIntent();
        timeUsed = intent.getIntExtra(AbstractActivity.EXTRA_TIME_IN_SECONDS, timeUsed);

        return timeUsed;
    }

    /**
     * Applies the superclass handling for an explicit time and then closes the time drawer.
     */
    @Override
    public void onTimeSelected(long millis) {
        super.onTimeSelected(millis);
        onHideTime(true);
    }

    public void onLoginSubmit(View view) {
        View frame = findViewById(R.id.subframe_login);

        // The username is trimmed and the password is not. In old-password mode the session
        // password is taken from Helper.selectNotNull over it and an empty string, so a missing
        // stored password fails the length check below.
        String username = ((TextView) frame.findViewById(R.id.myklackLoginUsername))
                .getText().toString().trim();
        String password = aHasOldPassword
                ? Helper.selectNotNull(new CharSequence[]{Session.getInstance().getPassword(), ""}).toString()
                : ((TextView) frame.findViewById(R.id.myklackLoginPassword)).getText().toString();

        if (username.length() <= 0 || password.length() <= 0) {
            setShortMessage("Benutzername und Passwort m\u00fcssen angegeben werden.");
            return;
        }

        clearShortMessage();

        startActivityForResult(LoginProgressActivity.createIntent(this, username, password),
                REQUEST_CODE_LOGIN);
    }

    public void onRegisterSubmit(View view) {
        View frame = findViewById(R.id.subframe_login);

        String username = ((TextView) frame.findViewById(R.id.myklackRegisterUsername)).getText()
                .toString().trim();
        String password = ((TextView) frame.findViewById(R.id.myklackRegisterPassword)).getText()
                .toString();
        String passwordConfirmation = ((TextView) frame.findViewById(R.id.myklackRegisterPasswordRepeat))
                .getText().toString();
        String email = ((TextView) frame.findViewById(R.id.myklackRegisterEmail)).getText()
                .toString().trim();

        // Checks run in order: all fields filled, passwords matching, terms accepted. Only the
        // first failing rule is reported. hideFloating runs after every outcome, including
        // validation failures.
        if (username.length() == 0 || password.length() == 0 || passwordConfirmation.length() == 0
                || email.length() == 0) {
            setShortMessage("F\u00fcllen Sie bitte alle Felder aus");
        }
        else if (!password.equals(passwordConfirmation)) {
            setShortMessage("Die Passwortwiederholung ist falsch");
        }
        else if (!((CompoundButton) frame.findViewById(R.id.myklackRegisterAgb)).isChecked()) {
            setShortMessage("Sie m\u00fcssen die AGB akzeptieren");
        }
        else {
            clearShortMessage();

            Intent intent = RegisterProgressActivity.createIntent(this, username,
                    passwordConfirmation, email);
            if (intent != null) {
                intent.putExtra(AbstractActivity.EXTRA_USERNAME, username);
                startActivityForResult(intent, REQUEST_CODE_REGISTER);
            }
            else {
                setShortMessage(getIntent(), 5000L, de.gong.base.R.string.textShortMessageRegisterFailed);
            }
        }

        hideFloating();
    }

    /**
     * Builds the address from the URL format resource and the lost-password path resource, then
     * opens it with ACTION_VIEW. No handler for a missing browser is installed here.
     */
    public void onForgotPassword(View view) {
        Uri uri = Uri.parse(getString(de.gong.base.R.string.user_agent_url_format,
                getString(de.gong.base.R.string.user_agent_uri_lost_password)));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void onShowDisclaimer(View view) {
        startActivity(InfoActivity.createDisclaimerOnlyIntent(this));
    }

    protected void onBroadcastRemember(BroadcastNG broadcast) {
        Intent intent = RememberSelectionActivity.createIntent(this, broadcast);
        // The broadcast id is added so onHandleRememberResult can fall back on it when the result
        // carries no item id.
        intent.putExtra("broadcastId", broadcast.id);
        startActivityForResult(intent, REQUEST_CODE_REMEMBER);
    }

    protected void onBroadcastRemember(ShortBroadcastInfo broadcast) {
        Intent intent = RememberSelectionActivity.createIntent(this, broadcast);
        intent.putExtra("broadcastId", broadcast.broadcastId);
        startActivityForResult(intent, REQUEST_CODE_REMEMBER);
    }

    /**
     * @return true, wenn Alarm gerade neu aktiviert wurde.
     */
    protected boolean firstEnableAlarm(long broadcastId) {
        // Acts only when notifications are off and the given item has an alert. Already-enabled
        // notifications are never touched.
        boolean isAlarmEnabled = WatchItemManager.isNotificationEnabled(this);
        if ( !isAlarmEnabled) {
            if (WatchItemManager.hasItemAlert(broadcastId)) {
                WatchItemManager.setNotificationEnabled(this, true);

                return true;
            }
        }

        return false;
    }

    @Override
    public void hideFloating() {
        // Beyond the superclass behaviour, also closes the time and channel group drawers and the
        // navigation drawer.
        super.hideFloating();
        onHideTime(true);
        onHideChannelGroups(null);

        hideNavigation();
    }

    public void onGlasPaneTouch(View v) {
        closeDrawers(null);
    }

    public boolean onShowDetails(long broadcastId, int time, String uri) {
        return onShowDetails(broadcastId, time, uri, null);
    }

    public boolean onShowDetails(long broadcastId, int time, String uri,
            BroadcastDataNG broadcastData) {
        // Built with createIntent, so the time and search extras of this screen come along.
        // startTime is added only when positive, and ShortBroadcastInfo is asked for its
        // current-time variant when time is 0 or less. The method always returns true.
        Intent intent = createIntent(this, ProgramDetailActivity.class);

        if (uri != null) {
            intent.putExtra("url", uri);
        }

        intent.putExtra("id", broadcastId);

        if (time > 0) {
            intent.putExtra("startTime", time);
        }

        ShortBroadcastInfo shortInfo = ShortBroadcastInfo.buildFrom(broadcastId, 0, time <= 0);
        if (shortInfo != null) {
            intent.putExtra("shortInfo", shortInfo);
        }

        if (broadcastData != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("d", broadcastData);
            intent.putExtra("broadcastData", bundle);
        }

        startActivity(intent);
        return true;
    }

    public void onMailToClicked(View view, String to) {
        MailTo mailTo = MailTo.parse(to);
        // A URI without a subject is rebuilt. The address stays in the path, the subject becomes
        // the app name and version, and the body is the info prefix plus app info when both exist.
        // Every header is URI-encoded and joined with '&'.
        if (mailTo.getSubject() == null) {
            Map<String, String> headers = mailTo.getHeaders();
            StringBuilder builder = new StringBuilder();
            builder.append("mailto:").append(mailTo.getTo()).append('?');

            headers.remove("to");

            String subject = Application.getAppNameAndVersion(this);
            headers.put("subject", subject);

            String info = ((Application) getApplication()).getAppInfo();

            String prefix = getString(de.gong.base.R.string.text_additional_info_on_mail);
            if (info != null && prefix != null) {
                headers.put("body", prefix + info);
            }

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.append(Uri.encode(entry.getKey())).append('=');
                builder.append(Uri.encode(entry.getValue())).append('&');
            }
            // The subject is always put into the headers, so at least one pair was appended and
            // the trailing '&' always exists to be removed.
            builder.deleteCharAt(builder.length() - 1);

            to = builder.toString();
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(to));

            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

            startActivity(intent);
        }
        catch (android.content.ActivityNotFoundException ex) {
            Log.e(this, ex);
            Toast.makeText(this, "Es konnte keine passende App f\u00fcr den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps a screen type to its primary drawer button and, for some types, a quick button. Types
     * without a case, such as the settings codes, only deselect the other buttons when
     * deselectOthers is set.
     */
    protected void setNavigationItemSelected(int klackView, boolean enabled, boolean deselectOthers) {
        SparseArray<View> buttons = aNavButtons;

        int idPrimary = -1;
        int idSecond = -1;
        switch (klackView) {
            case SCREEN_TYPE_PROGRAM:
                idSecond = R.id.nav_btn_quick_program;
                idPrimary = R.id.nav_btn_program;
                break;
            case SCREEN_TYPE_OVERVIEW:
                idSecond = R.id.nav_btn_quick_overview;
                idPrimary = R.id.nav_btn_overview;
                break;
            case SCREEN_TYPE_CHANNELS:
                idPrimary = R.id.nav_btn_channels;
                break;
            case SCREEN_TYPE_SEARCH:
                idPrimary = R.id.nav_btn_search;
                break;
            case SCREEN_TYPE_TIPS:
                idSecond = R.id.nav_btn_quick_tips;
                idPrimary = R.id.nav_btn_tips;
                break;
            case SCREEN_TYPE_STREAMING:
                idSecond = R.id.nav_btn_quick_streaming;
                idPrimary = R.id.nav_btn_streaming;
                break;
            case SCREEN_TYPE_TVPLANER:
                idPrimary = R.id.nav_btn_tvplaner;
                break;
        }

        if (deselectOthers) {
            for (int i = buttons.size() - 1; i >= 0; --i) {
                int id = buttons.keyAt(i);
                if (id == idPrimary || id == idSecond) continue;
                buttons.valueAt(i).setSelected(false);
            }
        }

        if (idPrimary != -1) {
            int index = buttons.indexOfKey(idPrimary);
            if (index >= 0) {
                View view = buttons.valueAt(index);
                view.setSelected(enabled);

                // Every MenuView ancestor of the primary button is selected and expanded when
                // enabled, or only deselected when not.
                for (ViewParent parent = view.getParent(); parent != null; parent = parent
                        .getParent()) {
                    if (parent instanceof MenuView) {
                        if (enabled) {
                            ((MenuView) parent).setSelected(true);
                            ((MenuView) parent).expand();
                        }
                        else {
                            ((MenuView) parent).setSelected(false);
                        }
                    }
                }
            }
        }

        if (idSecond != -1) {
            int index = buttons.indexOfKey(idSecond);
            if (index >= 0) {
                View view = buttons.valueAt(index);
                view.setSelected(enabled);
            }
        }
    }

    public void onQuickSearchSubmit(View v) {
        View view = findViewById(R.id.quicksearch);
        if (view instanceof TextView) {
            Intent intent = getIntent();

            TextView tv = (TextView) view;
            String searchString = tv.getText().toString();
            // The raw text goes into this intent's EXTRA_SEARCH_ALL because createIntent copies it
            // from here into the search result intent. An empty field removes it.
            if (searchString.length() > 0) {
                intent.putExtra(AbstractActivity.EXTRA_SEARCH_ALL, searchString);
            }
            else {
                intent.removeExtra(AbstractActivity.EXTRA_SEARCH_ALL);
            }

            searchString = Helper.mangleSearchString(searchString, false);
            if (searchString != null) {
                // Length is counted without '*' and spaces. For example, a mangled "ab*" counts 3
                // - 1 = 2 and passes, while "a *" counts 1 and is rejected with a message.
                int length = searchString.length() - Helper.countCharIn(searchString, '*')
                        - Helper.countCharIn(searchString, ' ');
                if (length < MIN_SEARCH_TEXT_LENGTH) {
                    setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                    return;
                }

                SoftInputUtil.hideSoftKeyboardRecursive(view);

                tv.setText("");

                // Also copied by createIntent. getCurrentChannelGroup() must not return null here.
                intent.putExtra(EXTRA_SEARCH_CHANNELGROUP, getCurrentChannelGroup().getId());

                intent = AbstractActivity.createIntent(this,
                        AbstractActivity.sSearchResultActivityClass);

                startActivity(intent);
                hideFloating();
            }
        }
    }

    protected void hideNavigation() {
        if (aDrawerLayout != null && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);
        }
    }

    /**
     * Shows or hides the back button when the layout has one.
     */
    protected void setBackButtonVisible(boolean visible) {
        View view = findViewById(R.id.navigation_button_back);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * An empty or null title hides the view. Text is set only when it changes, avoiding a relayout
     * on every refresh.
     */
    protected void setPrimaryTitle(CharSequence title) {
        View view = findViewById(R.id.navigation_top_title_primary);
        if (!(view instanceof TextView)) { return; }

        if (TextUtils.isEmpty(title)) {
            view.setVisibility(View.GONE);
        }
        else {
            if (!TextUtils.equals(title, ((TextView) view).getText())) {
                ((TextView) view).setText(title);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void setPrimaryTitle(int titleId) {
        // Resource id 0 is treated as no title and hides the view.
        setPrimaryTitle(titleId == 0 ? null : getText(titleId));
    }

    protected void setSecondaryTitle(CharSequence title) {
        View view = findViewById(R.id.navigation_top_title_secondary);
        if (!(view instanceof TextView)) { return; }

        if (TextUtils.isEmpty(title)) {
            view.setVisibility(View.GONE);
        }
        else {
            if (!TextUtils.equals(title, ((TextView) view).getText())) {
                ((TextView) view).setText(title);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void setSecondaryTitle(int titleId) {
        setSecondaryTitle(titleId == 0 ? null : getText(titleId));
    }

    /**
     * Opening one side drawer closes the other two and the navigation drawer, so at most one
     * drawer is open at a time. Closing events need no action here.
     */
    public void onDrawerStateChanged(DrawerView dv, boolean isDrawerOpen) {
        if (isDrawerOpen) {
            if (dv != aDrawerViewChannelGroups && aDrawerViewChannelGroups != null) {
                aDrawerViewChannelGroups.closeDrawer();
            }

            if (dv != aDrawerViewTime && aDrawerViewTime != null) {
                aDrawerViewTime.closeDrawer();
            }

            if (dv != aDrawerViewGenres && aDrawerViewGenres != null) {
                aDrawerViewGenres.closeDrawer();
            }

            if (aDrawerLayout != null) {
                aDrawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Closes every open drawer except currentDrawer and reports whether anything was closed. For
     * example, with the time drawer open, closeDrawers(aDrawerViewGenres) closes time and returns
     * true. An open navigation drawer makes the method return true right after closing it.
     */
    protected boolean closeDrawers(View currentDrawer) {
        boolean result = false;
        if (aDrawerViewChannelGroups != null && aDrawerViewChannelGroups != currentDrawer
                && aDrawerViewChannelGroups.isDrawerOpen()) {
            aDrawerViewChannelGroups.closeDrawer();
            result = true;
        }

        if (aDrawerViewGenres != null && aDrawerViewGenres != currentDrawer
                && aDrawerViewGenres.isDrawerOpen()) {
            aDrawerViewGenres.closeDrawer();
            result = true;
        }

        if (aDrawerViewTime != null && aDrawerViewTime != currentDrawer
                && aDrawerViewTime.isDrawerOpen()) {
            aDrawerViewTime.closeDrawer();
            result = true;
        }

        if (aDrawerLayout != null && aDrawerLayout != currentDrawer
                && (aDrawerLayout.isDrawerOpen(Gravity.LEFT) || aDrawerLayout
                        .isDrawerOpen(Gravity.RIGHT))) {
            aDrawerLayout.closeDrawers();
            return true;
        }

        return result;
    }

    CharSequence formatDateTime(int secondsOfEpoch, Time time) {
        // Widened to long before multiplying, because epoch seconds times 1000 (about 1.7e12)
        // overflow an int.
        long millis = ((long) secondsOfEpoch) * 1000;

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (formatDay(builder, millis)) {
            // The time is appended after a space and colored. For example, "Heute 20:15" has
            // length 11 and the span covers positions 6 to 11.
            CharSequence ssTime = DateFormat.format(AbstractActivity.STRING_FORMAT_TIME, millis);

            if (aDateSpanTime == null) {
                aDateSpanTime = new ColorSpan(ContextCompat.getColor(this, de.gong.base.R.color.magenta));
            }

            builder.append(' ').append(ssTime);
            builder.setSpan(aDateSpanTime, builder.length() - ssTime.length(), builder.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    CharSequence formatDate(int secondsOfEpoch) {
        long millis = ((long) secondsOfEpoch) * 1000;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        formatDay(builder, millis);

        return builder;
    }

    /**
     * Days -1 to 2 from today get a word. Any other distance gets a short weekday name, indexed
     * from Monday, plus the day and month. Every branch returns true.
     */
    public boolean formatDay(SpannableStringBuilder builder, long millis) {
        Calendar current = Calendar.getInstance();
        Calendar broadcast = Calendar.getInstance();

        broadcast.setTimeInMillis(millis);

        int lengthBefore = builder.length();

        switch (CalendarUtil.daysDiff(current, broadcast)) {
            case -1:
                builder.append("Gestern");
                break;
            case 0:
                builder.append("Heute");
                break;
            case 1:
                builder.append("Morgen");
                break;
            case 2:
                builder.append("\u00dcbermorgen");
                break;
            default:
                String[] days = getResources().getStringArray(de.gong.base.R.array.dateDayShort);
                builder.append(days[CalendarUtil.getDayOfWeekStartingMonday(millis)]);
                builder.append(' ').append(DateFormat.format(STRING_FORMAT_DATE3, broadcast));
                return true;
        }

        return true;
    }

    /**
     * Title and time range are joined by a space only when both are present. Only the range is
     * colored.
     */
    CharSequence formatSecondaryTitle(String title, String timeRange) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if ( !TextUtils.isEmpty(title)) {
            builder.append(title);
        }

        if ( !TextUtils.isEmpty(timeRange)) {
            if (aDateSpanTime == null) {
                aDateSpanTime = new ColorSpan(ContextCompat.getColor(this, de.gong.base.R.color.magenta));
            }
            if (builder.length() > 0) { builder.append(' '); }
            builder.append(timeRange);
            builder.setSpan(aDateSpanTime,
                    builder.length() - timeRange.length(),
                    builder.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    public void openInExternalAppOrShowPlayStore(Channel channel, StreamInfo info) {
        // Without stream info there is nothing to open.
        if (info == null) {
            return;
        }

        openInExternalAppOrShowPlayStore(channel, info.getDeepLink(), info.getLink());
    }

    public void openInExternalAppOrShowPlayStore(Channel channel, String deepLink, String link) {

        // The plain link is the default. The deep link replaces it only when the channel names an
        // app package that is installed. If neither yields a URL, nothing happens.
        String url = link;

        // den Deep-Link nur verwenden, wenn die passende App installiert ist
        if ( ! TextUtils.isEmpty(deepLink)
                && (channel != null)
                && ! TextUtils.isEmpty(channel.externalAppPackageName)
                && isAppInstalled(channel.externalAppPackageName)) {
            url = deepLink;
        }

        if (TextUtils.isEmpty(url)) { return; }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

            // Started as a new task, and a missing handler shows a toast instead of throwing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            Log.e(this, ex);
            Toast.makeText(this, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * prüft, ob die App mit dem angegebenen Paketnamen installiert ist.
     *
     * @param packageName der Paketname der App
     * @return true, wenn die App auf dem Gerät installiert ist.
     */
    private boolean isAppInstalled(String packageName) {
        // getPackageInfo throws NameNotFoundException for packages that cannot be found, which
        // counts as not installed. An empty name is also not installed.
        boolean installed = false;

        if ( !TextUtils.isEmpty(packageName)) {
            PackageManager packageManager = getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            }
            catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
        }
        return installed;
    }

    /**
     * Retained only in source, so it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    protected @interface ScreenType {}

    /**
     * The SCREEN_TYPE_* values index sActivityClasses directly. Any value passed to
     * onShowKlackView must lie in 0..13, so SCREEN_TYPE_NONE, the seed of the static block and the
     * type of no screen, is never an index.
     */
    static final int SCREEN_TYPE_NONE = -1;

    /**
     * Index 0 of sActivityClasses, ProgramListingActivity.
     */
    static final int SCREEN_TYPE_PROGRAM = 0;

    static final int SCREEN_TYPE_OVERVIEW = 1;

    static final int SCREEN_TYPE_TIPS = 2;

    /**
     * Index 3. createIntent and several handlers compare against this slot to detect the streaming
     * screen.
     */
    static final int SCREEN_TYPE_STREAMING = 3;

    static final int SCREEN_TYPE_CHANNELS = 4;

    static final int SCREEN_TYPE_SEARCH = 5;

    static final int SCREEN_TYPE_TVPLANER = 6;

    /**
     * Slot 7 holds SettingsActivity, but onShowKlackView opens the my-channels intent for this
     * code before reaching the array.
     */
    static final int SCREEN_TYPE_EDIT_CHANNELS = 7;

    /**
     * Slot 8 is null. onShowKlackView handles this code first by opening the subscription intent.
     */
    static final int SCREEN_TYPE_SUBSCRIPTION = 8;

    static final int SCREEN_TYPE_EDIT_STARTUP = 9;

    /**
     * Einstellungen: Profil
     */
    static final int SCREEN_TYPE_EDIT_PROFILE = 10;

    /**
     * Slot 11 holds InfoActivity. onShowKlackView opens the imprint intent for this code before
     * the array lookup.
     */
    static final int SCREEN_TYPE_IMPRINT = 11;

    /**
     * Slot 13 is null and onShowKlackView has no special case for it, so showing this code starts
     * nothing.
     */
    public static final int SCREEN_TYPE_CONTACT = 13;

    /**
     * Slot 12 is null. onShowKlackView opens the disclaimer-only info intent for this code.
     */
    static final int SCREEN_TYPE_PRIVACY = 12;

    /**
     * Anzahl der Bildschirmtypen, Länge von sActivityClasses.
     */
    private static final int SCREEN_TYPE_MAX = 14;

}
