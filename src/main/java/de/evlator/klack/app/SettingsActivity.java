/*
 * Settings screen that shows one of several tabs: startup view, subscription, subscription FAQ,
 * user profile, channel groups, channel choice and channel help. The selected tab is kept as an
 * int extra on the activity's own intent. setSelectedTab writes that extra and calls doRefresh,
 * and onRefresh reads it back to build or reuse the matching layout. Edits live in the Session
 * singleton as editable copies. They are committed or rolled back when a
 * SaveSettingsProgressActivity, started with a request code, returns. A dirty profile is guarded
 * by a save prompt before the user leaves the profile tab, changes screen or logs out. The channel
 * group list supports expand-on-click and a drag-and-drop DragAdapter stored as the list's tag.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.app.PreselectionProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.PaymentVault;
import de.evlator.klack.model.AppConfig;
import de.evlator.klack.model.HelpAdapter;
import de.evlator.klack.model.SubscriptionAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.model.session.SettingsChannelAdapter;
import de.evlator.klack.model.session.SettingsEditChannelGroupAdapter;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.ui.ViewPager;
import de.evlator.ui.dialog.InputDialog;
import de.evlator.ui.dialog.YesNoDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.ui.dnd.DragData;
import de.evlator.ui.dnd.DragDrawableBuilder;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import evlator.klack.phone.R;

/**
 * Implements the purchase listener so PaymentVault can notify it between onStart and onStop, and
 * the subscription adapter's button listener so a subscription box click reaches
 * onPurchaseClicked.
 */
public class SettingsActivity extends AbstractActivity implements IPurchaseActionListener, SubscriptionAdapter.OnButtonClickListener {

    /**
     * Request codes for this activity span 5 to 11. onActivityResult handles only the codes listed
     * there, and every other code, such as the login request 1, is passed only to the superclass.
     */
    private static final int REQUEST_CODE_FIRST = 5;
    private static final int REQUEST_CODE_SAVE_PROFILE = 6;
    private static final int REQUEST_CODE_SAVE_CHANNELS = 7;
    private static final int REQUEST_CODE_ADD_CHANNELS = 8;
    private static final int REQUEST_CODE_PRESELECTION = 9;
    private static final int REQUEST_CODE_SUBSCRIBE = 10;
    private static final int REQUEST_CODE_COUPON = 11;

    /**
     * Package-visible upper bound of the range, equal to the coupon code 11.
     */
    static final int REQUEST_CODE_LAST = REQUEST_CODE_COUPON;

    /**
     * Message "what" used by the drag adapter's handler to expand the hovered group after a delay.
     */
    private static final int MSG_EXPAND = 1;

    /**
     * Read from the result intent of the coupon activity in onHandleCouponResult and shown as a
     * short message.
     */
    static final String EXTRA_COUPON_MESSAGE = "couponMessage";
    /**
     * When true, back from the FAQ tab leaves the activity instead of returning to the subscribe
     * tab.
     */
    private static final String EXTRA_FAQ_ONLY = "extra_faq_only";
    /**
     * Int id of the channel group being edited on the channel choice tab, kept on the activity
     * intent so later refreshes reopen the same group.
     */
    private static final String EXTRA_EDIT_CHANNEL_GROUP = "settingsEditChannelGroup";
    /**
     * Holds one of the TAB_ constants on the activity's own intent. A missing value reads as 0,
     * which matches no tab.
     */
    private static final String EXTRA_SELECTED_TAB = "settingsTab";
    private static final String EXTRA_SECONDARY_QUESTION = "settingsSecondaryQuestion";
    /**
     * The three pending extras are put on the profile save intent and read back from its result
     * intent. Only the first one present is acted on: tab, then klackview, then logout.
     */
    private static final String EXTRA_PENDING_TAB = "settingsTabPendingTab";
    private static final String EXTRA_PENDING_KLACKVIEW = "settingsTabPendingKlackView";
    private static final String EXTRA_PENDING_LOGOUT = "settingsTabPendingLogout";

    /**
     * Tab ids stored under EXTRA_SELECTED_TAB. 0 means none, so onRefresh builds nothing and
     * clears all four navigation highlights.
     */
    private static final int TAB_SUBSCRIBE = 1;
    private static final int TAB_SUBSCRIBE_FAQ = 2;
    private static final int TAB_CHANNELS = 3;
    private static final int TAB_CHANNELS_ADD = 4;
    private static final int TAB_CHANNELS_HELP = 5;
    private static final int TAB_PROFILE = 6;
    private static final int TAB_START_ACTIVITY = 7;


    /**
     * The {@link EditUserProfile} currently shown on screen.
     */
    private EditUserProfile aEditUserProfile;

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getCurrentKlackView() {
        // Reports no screen type here; the highlighted navigation item is instead set explicitly
        // at the end of onRefresh.
        return SCREEN_TYPE_NONE;
    }

    /**
     * Class used for drag and drop, and click to expand.
     */
    private class SettingsEditListener implements
            ExpandableListView.OnGroupClickListener,
            AdapterView.OnItemLongClickListener {

        /**
         * Reusable temp point storage.
         */
        private final PointF aPoint = new PointF();

        /**
         * Callback method to be invoked when a group in this expandable list has
         * been clicked.
         *
         * @param parent        The ExpandableListConnector where the click happened
         * @param v             The view within the expandable list/ListView that was clicked
         * @param groupPosition The group position that was clicked
         * @param id            The row id of the group that was clicked
         * @return True if the click was handled
         */
        @Override
        public boolean onGroupClick(final ExpandableListView parent, final View v,
                                    final int groupPosition, final long id) {

            // If already expanded, skip.
            if (parent.isGroupExpanded(groupPosition)) {
                // Returning false lets ExpandableListView's default group click handling run,
                // which collapses the already expanded group.
                return false;
            }

            // The adapter comes from the clicked list, so the placeholder check works on whatever
            // adapter is currently attached.
            final ExpandableListAdapter adapter = parent.getExpandableListAdapter();

            // Clicking the placeholder row creates a real edit group in the session. It then
            // submits, and onChannelsSubmit saves only when the edit groups are dirty.
            if (adapter.getGroup(groupPosition) == EditChannelGroup.PLACEHOLDER) {
                Session.getInstance().newEditUserChannelGroup();
                onChannelsSubmit();
            }

            // Collapse other groups.
            int count = adapter.getGroupCount();

            // Keeps at most one group expanded. onAddChannelsClicked and the drag expand logic
            // both assume a single expanded group.
            for (int i = 0; i < count; ++i) {
                if (i != groupPosition && parent.isGroupExpanded(i)) {
                    parent.collapseGroup(i);
                }
            }

            // Expand clicked group and scroll it to top.
            parent.expandGroup(groupPosition, false);
            // Scrolls so the newly expanded group is brought into view.
            parent.smoothScrollToPosition(groupPosition);

            // Consuming the click stops the default handling from toggling the group straight back
            // after expandGroup.
            return true;
        }

        /**
         * Callback method to be invoked when an item in this view has been
         * clicked and held.
         *
         * @param parent   The AbsListView where the click happened
         * @param view     The view within the AbsListView that was clicked
         * @param position The position of the view in the list
         * @param id       The row id of the item that was clicked
         * @return true if the callback consumed the long click, false otherwise
         */
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                                       final int position, final long id) {

            // Logs each long click at error level.
            Log.e(this, ".onItemLongClick(...)");
            // The cast requires the list to be the library ExpandableListView, which supplies
            // getLastTouchLocation below. A plain Android list here would throw
            // ClassCastException.
            final de.evlator.ui.ExpandableListView listView = (de.evlator.ui.ExpandableListView) parent;

            // Walks up from the pressed view to the first ancestor with a tag. That tagged view is
            // treated as the row box whose parent carries the DragAdapter.
            View investigationView = view;

            // Stops at null when no ancestor has a tag, and the method then returns false so the
            // long click is not consumed.
            while (investigationView != null && investigationView.getTag() == null) {
                investigationView = (View) investigationView.getParent();
            }

            if (investigationView != null) {
                // The box's parent is expected to be the list itself, whose tag is the DragAdapter
                // installed in onRefresh.
                final Object tag = ((View) investigationView.getParent()).getTag();

                // Any other tag, for example on a child row, means no drag starts from this press.
                if (tag instanceof DragAdapter) {
                    final DragAdapter dragAdapterLocal = (DragAdapter) tag;
                    final ViewGroup boxView = (ViewGroup) investigationView;
                    // The first child of the box is the visible item that is drawn as the drag
                    // image.
                    final View itemView = boxView.getChildAt(0);

                    // Make sure any opened delete button is hidden.
                    final View deleteButton = itemView.findViewById(de.gong.base.R.id.item_delete);

                    // Hides an open delete button first so it is not captured in the drag
                    // drawable.
                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.INVISIBLE);
                    }

                    // Collapses every group before dragging, so during the drag each list row is a
                    // group header. pointToPosition then maps directly to group positions.
                    int count = listView.getExpandableListAdapter().getGroupCount();

                    for (int i = 0; i < count; ++i) {
                        if (listView.isGroupExpanded(i)) {
                            listView.collapseGroup(i);
                        }
                    }

                    // Fills the reused aPoint with the last touch coordinates in list space.
                    listView.getLastTouchLocation(aPoint);

                    // The grab offset is the touch relative to the box. For example, touch (150,
                    // 400) on a box at left 20 and top 360 gives (130, 40). The last two
                    // arguments, with item left 0 and height 80, become 20 - 150 - 0 = -130 and
                    // -40.
                    dragAdapterLocal.startDrag(new SettingsEditChannelGroupAdapter.ChannelGroupDragData(id),
                            itemView,
                            (int) (aPoint.x - investigationView.getLeft()),
                            (int) (aPoint.y - investigationView.getTop()),
                            DragDrawableBuilder.build(itemView),
                            (int) (investigationView.getLeft() - aPoint.x - itemView.getLeft()),
                            -itemView.getHeight() / 2);

                    // Consumes the long click so no ordinary item click follows it.
                    return true;
                }
            }

            // No tagged row or no DragAdapter was found, so the long click is left unhandled.
            return false;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Initialize super.
        super.onCreate(savedInstanceState);

        // Installs only the simple top navigation here, passing -1 for the content layout. Each
        // tab installs its own frame later in onRefresh.
        setupLayout(R.layout.navigation_top_simple, -1);
    }

    /**
     * {@inheritDoc}
     *
     * @see #getSelectedTab()
     */
    @Override
    public void onRefresh() {
        // Runs the base refresh first, then rebuilds or updates the layout for the tab stored on
        // the intent.
        super.onRefresh();

        final Intent intent = getIntent();
        final Session session = Session.getInstance();
        // requestedTab names the navigation item to highlight. It stays SCREEN_TYPE_NONE for an
        // unknown tab or an early return before the end.
        final int sessionTab = getSelectedTab();
        int requestedTab = SCREEN_TYPE_NONE;

        // Startup view tab.
        if (sessionTab == TAB_START_ACTIVITY) {
            trackCurrentPageView("Einstellungen/Startansicht");

            // The layout is built once while on screen. The marks below are updated on every
            // refresh so a new choice shows immediately.
            if (!isOnScreen(R.layout.mainframe_settings_startup_activity)) {
                // Setup layout.
                setupLayout(R.layout.navigation_top_details, R.layout.mainframe_settings_startup_activity);

                // Setup title.
                setPrimaryTitle(R.string.settingsStartActivity);
                setSecondaryTitle(null);

                // Hide back button.
                findViewById(R.id.navigation_button_back).setVisibility(View.INVISIBLE);
            }

            // The current choice is read from the Application each time, because
            // onSelectStartupActivity changes it and then refreshes.
            final Application.StartupActivity startupActivity =
                    ((Application) getApplication()).getStartupActivity();

            // Each enum constant's name is used as a view tag. The third child of the tagged row
            // is shown only for the currently chosen startup activity and hidden for the others.
            for (Application.StartupActivity s : Application.StartupActivity.values()) {
                final View view = getMainFrame().findViewWithTag(s.name());

                if (view != null) {
                    ((ViewGroup) view).getChildAt(2).setVisibility(s == startupActivity
                            ? View.VISIBLE
                            : View.INVISIBLE);
                }
            }

            // Startup view tab is done; its navigation item is highlighted at the end.
            requestedTab = SCREEN_TYPE_EDIT_STARTUP;
        } else if (sessionTab == TAB_SUBSCRIBE) {
            // When the resource flag turns subscription views off, the activity closes rather than
            // showing the tab. The intent factories return null in the same case.
            if (!getResources().getBoolean(de.gong.base.R.bool.subscriptionViewsEnabled)) {
                finish();
                return;
            }

            // Subscribe tab, shown only when the subscription views flag is on.
            trackCurrentPageView("Einstellungen/Kaufen");

            // The layout is built once while on screen; the click listeners below are rebound on
            // every refresh.
            if (!isOnScreen(R.layout.mainframe_settings_subscribe_dynamic)) {
                // Setup layout.
                setupLayout(R.layout.navigation_top_details, R.layout.mainframe_settings_subscribe_dynamic);

                // Setup title.
                setPrimaryTitle(R.string.settingsSubscribe);
                setSecondaryTitle(null);

                // Show back button.
                findViewById(R.id.navigation_button_back).setVisibility(View.VISIBLE);

                // The subscription boxes list is filled by a new adapter built from AppConfig,
                // with this activity as its button listener.
                final View view = findViewById(R.id.subscription_boxes_recyclerview);

                // The instanceof check also skips a missing view, since null is not an instance.
                if (view instanceof RecyclerView) {
                    final RecyclerView recyclerView = (RecyclerView) view;
                    final AppConfig appConfig = (AppConfig) AppConfig.getInstance();
                    final SubscriptionAdapter subscriptionAdapter = new SubscriptionAdapter(appConfig, this);
                    recyclerView.setAdapter(subscriptionAdapter);
                }

                // The more-offers group is shown or removed according to AppConfig's flag.
                View groupMoreOffers = findViewById(R.id.grp_more_offers);

                if (groupMoreOffers != null) {
                    groupMoreOffers.setVisibility(((AppConfig) AppConfig.getInstance()).getShowMoreOffers()
                            ? View.VISIBLE
                            : View.GONE);
                }
            }

            // Click listeners are set again on every refresh. setOnClickListener replaces any
            // earlier listener, so handlers do not stack up.
            final View faq = findViewById(R.id.faq);

            if (faq != null) {
                faq.setOnClickListener(this::onSelectTabFAQ);
            }

            final View support = findViewById(R.id.support);

            if (support != null) {
                support.setOnClickListener(this::onSelectTabContactSupport);
            }

            final View couponSubmit = findViewById(R.id.couponSubmit);

            if (couponSubmit != null) {
                couponSubmit.setOnClickListener(this::onCouponSubmit);
            }

            // The not-running box and the monthly button both start a purchase of the same product
            // id.
            final View subscriptionBoxNotRunning = findViewById(R.id.subscription_box_not_running);

            if (subscriptionBoxNotRunning != null) {
                // The product id is passed as is to onPurchaseClicked and then to
                // Application.startPurchase.
                subscriptionBoxNotRunning.setOnClickListener(v -> onPurchaseClicked("premium_monthly.002"));
            }

            final View subscribeMonth = findViewById(R.id.subscribe_month);

            if (subscribeMonth != null) {
                subscribeMonth.setOnClickListener(v -> onPurchaseClicked("premium_monthly.002"));
            }

            // Subscribe tab is done and highlights the subscription navigation item.
            requestedTab = SCREEN_TYPE_SUBSCRIPTION;
        } else if (sessionTab == TAB_SUBSCRIBE_FAQ) {
            // FAQ tab, also shown only when the subscription views flag is on.
            if (!getResources().getBoolean(de.gong.base.R.bool.subscriptionViewsEnabled)) {
                finish();
                return;
            }

            // Calls hasOldPaymentSubscription before building the FAQ layout.
            hasOldPaymentSubscription();

            trackCurrentPageView("Einstellungen/Kaufen/FAQ");

            // The FAQ layout is built once while on screen.
            if (!isOnScreen(evlator.klack.base.R.layout.subframe_subscribe_faq)) {
                // Setup layout.
                setupLayout(R.layout.navigation_top_details, evlator.klack.base.R.layout.subframe_subscribe_faq);

                // Setup title.
                setPrimaryTitle(evlator.klack.base.R.string.settingsFAQHeader);
                setSecondaryTitle(null);

                // Show back button.
                findViewById(R.id.navigation_button_back).setVisibility(View.VISIBLE);
            }

            // The FAQ shares the subscription navigation highlight.
            requestedTab = SCREEN_TYPE_SUBSCRIPTION;
        } else if (sessionTab == TAB_PROFILE) {
            // The profile tab needs a logged-in session. Without one, login is started with
            // request code 1 and a klackview extra, and this refresh ends before any highlight is
            // set. onHandleLoginResult finishes the activity if that login is cancelled.
            if (!session.hasSession()) {
                startActivityForResult(LoginActivity.createIntent(this)
                                .putExtra("klackview", SCREEN_TYPE_EDIT_PROFILE),
                        1);

                return;
            }

            // Profile tab, shown only with a logged-in session.
            trackCurrentPageView("Einstellungen/Profil");

            // Rebuilds when the layout is off screen or the session now holds a different profile
            // object. An unchanged profile keeps any text the user has typed.
            if (!isOnScreen(R.layout.mainframe_myklack_settings_profile) || aEditUserProfile != session.getEditUserProfile()) {
                // Resolve current edit user profile.
                aEditUserProfile = session.getEditUserProfile();

                // Setup layout.
                setupLayout(R.layout.navigation_top_details, R.layout.mainframe_myklack_settings_profile);

                // Setup title.
                setPrimaryTitle(R.string.settingsProfile);
                setSecondaryTitle(null);

                // Hide back button.
                findViewById(R.id.navigation_button_back).setVisibility(View.INVISIBLE);

                // The submit button saves through onProfileSubmit.
                final View submit = findViewById(de.gong.base.R.id.submit);

                if (submit != null) {
                    submit.setOnClickListener(new View.OnClickListener() {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void onClick(final View view) {
                            onProfileSubmit(view);
                        }
                    });
                }

                // Copies the profile into the form fields. A missing field is skipped, and a null
                // profile leaves the form as laid out.
                final View[] onScreen = getOnScreen(R.layout.mainframe_myklack_settings_profile);

                if (onScreen != null && onScreen.length > 0) {
                    final EditUserProfile editUserProfile = aEditUserProfile;

                    if (editUserProfile != null) {
                        TextView textView;

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileUsername);

                        if (textView != null) {
                            textView.setText(editUserProfile.getUsername());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileEmail);

                        if (textView != null) {
                            textView.setText(editUserProfile.getEmail());
                        }

                        // Both password fields are cleared rather than filled.
                        // updateEditUserProfile later reads them back for its match check.
                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfilePassword);

                        if (textView != null) {
                            textView.setText("");
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfilePasswordRepeat);

                        if (textView != null) {
                            textView.setText("");
                        }

                        // The gender switch is checked only when getIsMale is exactly "1".
                        // updateEditUserProfile writes "1" or "0" back.
                        final CompoundButton checkable = (CompoundButton) ViewUtil.findViewById(onScreen, R.id.myklackProfileGender);

                        if (checkable != null) {
                            checkable.setChecked("1".equals(editUserProfile.getIsMale()));
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileFirstName);

                        if (textView != null) {
                            textView.setText(editUserProfile.getFirstName());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileLastName);

                        if (textView != null) {
                            textView.setText(editUserProfile.getLastName());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileAddress);

                        if (textView != null) {
                            textView.setText(editUserProfile.getAddress());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileZip);

                        if (textView != null) {
                            textView.setText(editUserProfile.getZip());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileCity);

                        if (textView != null) {
                            textView.setText(editUserProfile.getCity());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfilePhone);

                        if (textView != null) {
                            textView.setText(editUserProfile.getPhone());
                        }

                        textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileBirthday);

                        if (textView != null) {
                            textView.setText(editUserProfile.getBirthday());
                        }
                    }
                }
            }

            // Profile tab is done and highlights the profile navigation item.
            requestedTab = SCREEN_TYPE_EDIT_PROFILE;
        } else if (sessionTab == TAB_CHANNELS) {
            // Channel groups tab.
            trackCurrentPageView("Einstellungen/Sender");

            if (!isOnScreen(R.layout.mainframe_settings_channels)) {
                // The cache state is read before setupLayout. It decides whether the listeners,
                // adapter and drag support still need to be created, or already exist on the
                // cached views.
                final boolean onScreenInCache = isInCache(R.layout.mainframe_settings_channels);

                // Setup layout.
                setupLayout(R.layout.navigation_top_settings_channels, R.layout.mainframe_settings_channels);

                // Setup title.
                setPrimaryTitle(R.string.settingsChannelConfig);
                setSecondaryTitle(null);

                // Hide back button.
                findViewById(R.id.navigation_button_back).setVisibility(View.INVISIBLE);

                // The adapter is either newly made or taken from the cached list; both paths end
                // in clearDelete.
                final SettingsEditChannelGroupAdapter adapter;

                // First build of this layout: wires the buttons, creates the adapter and installs
                // drag and drop.
                if (!onScreenInCache) {
                    final View addChannels = findViewById(R.id.addChannels);

                    if (addChannels != null) {
                        addChannels.setOnClickListener(new View.OnClickListener() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onClick(final View view) {
                                onAddChannelsClicked(view);
                            }
                        });
                    }

                    final View deleteChannels = findViewById(R.id.deleteChannels);

                    if (deleteChannels != null) {
                        deleteChannels.setOnClickListener(new View.OnClickListener() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onClick(final View view) {
                                onToggleDeleteChannelsClicked(view);
                            }
                        });
                    }

                    final View navigationButtonSettingsFill = findViewById(R.id.navigation_button_settings_fill);

                    if (navigationButtonSettingsFill != null) {
                        navigationButtonSettingsFill.setOnClickListener(new View.OnClickListener() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onClick(final View view) {
                                onFillClicked(view);
                            }
                        });
                    }

                    final View navigationButtonSettingsClear = findViewById(R.id.navigation_button_settings_clear);

                    if (navigationButtonSettingsClear != null) {
                        navigationButtonSettingsClear.setOnClickListener(new View.OnClickListener() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onClick(final View view) {
                                onClearClicked(view);
                            }
                        });
                    }

                    // The first ExpandableListView in the main frame is the channel group list.
                    // Its adapter is SettingsEditChannelGroupAdapter, which the other methods cast
                    // to.
                    final ExpandableListView left = ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class);

                    // Initialize channel group editing.
                    left.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                    adapter = new SettingsEditChannelGroupAdapter(Session.getInstance());
                    left.setAdapter(adapter);

                    // One listener object serves both group clicks and long clicks, and it reuses
                    // its touch point between drags.
                    final SettingsEditListener settingsEditListener = new SettingsEditListener();
                    left.setOnGroupClickListener(settingsEditListener);

                    // A final alias so the anonymous drag adapter and its handler can reach the
                    // adapter.
                    final SettingsEditChannelGroupAdapter leftAdapter = adapter;

                    // Initialize drag and drop.
                    left.setTag(new DragAdapter(left, (ViewGroup) findViewById(de.gong.base.R.id.mainframe)) {
                        // Drag state: the ids and positions below are -1 when nothing is tracked.
                        // They are all reset together when the drag ends with action 4 or 6.
                        private int aCurrentChannelId = -1;

                        private int aCurrentChannelPos = -1;

                        private int aCurrentGroupId = -1;

                        private int aCurrentGroupPos = -1;

                        // Set while hovering a group that already contains the dragged channel
                        // when the drag was not started by this list. That group is then neither
                        // removed from nor sorted.
                        private boolean aIgnoreCurrentGroup;

                        // Set by action 1. It is consumed on the first group change, which treats
                        // an existing item there as the one being moved.
                        private boolean aOwnerStarted;

                        // The handler runs on the main looper, so the delayed expand touches the
                        // list on the UI thread.
                        private Handler aHandler = new Handler(SettingsActivity.this.getMainLooper(), new Handler.Callback() {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public boolean handleMessage(final Message message) {
                                // The position check skips a stale message. Drag end resets
                                // aCurrentGroupPos and also removes pending messages.
                                if (message.what == MSG_EXPAND && aCurrentGroupPos != -1) {
                                    final int groupCount = leftAdapter.getGroupCount();

                                    // Collapses all other groups, then expands the hovered one and
                                    // scrolls to it, the same as a group click.
                                    for (int i = 0; i < groupCount; ++i) {
                                        if (i != aCurrentGroupPos && left.isGroupExpanded(i)) {
                                            left.collapseGroup(i);
                                        }
                                    }

                                    left.expandGroup(aCurrentGroupPos, false);
                                    left.smoothScrollToPosition(aCurrentGroupPos);
                                }

                                // Reports every message as handled.
                                return true;
                            }
                        });

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public boolean onDragEvent(final DragEvent event) {
                            Log.d(this, event.toString());

                            // Collects whether the adapter changed, so the list is notified once
                            // at the end of the event.
                            boolean needRefresh = false;

                            switch (event.action) {
                                // Action 1 marks the drag as started by this list.
                                case 1: {
                                    aOwnerStarted = true;

                                    break;
                                }

                                // Action 2 reads the dragged payload. The first matching type,
                                // checked in the order 1, 2, 3, decides whether a channel or a
                                // group is tracked.
                                case 2: {
                                    // Resolve what is being dragged.
                                    if (event.data.hasType(1)) {
                                        // Type 1 carries a channel id directly as a Number.
                                        aCurrentChannelId = ((Number) event.data.getData(1)).intValue();
                                    } else if (event.data.hasType(2)) {
                                        final long value = ((Number) event.data.getData(2)).longValue();

                                        // Only values with the highest bit set carry a channel id in their lower 32 bits.
                                        aCurrentChannelId = (value & 0x8000000000000000L) != 0L
                                                ? (int) (value & 0xffffffffL)
                                                : -1;
                                    } else if (event.data.hasType(3)) {
                                        // Type 3 keeps the group id in the upper 32 bits. For
                                        // example, 0x0000000500000000 shifted right by 32 gives
                                        // group 5.
                                        aCurrentGroupId = (int) (((Number) event.data.getData(3)).longValue() >> 32);
                                    }

                                    break;
                                }

                                // Action 3 uses the event coordinates. It handles a tracked
                                // channel first and otherwise a tracked group.
                                case 3: {
                                    if (aCurrentChannelId != -1) {
                                        // pointToPosition returns -1 when the point is over no
                                        // row. That branch, further down, marks the drop as
                                        // disabled.
                                        final int npos = left.pointToPosition((int) event.x, (int) event.y);

                                        if (npos != -1) {
                                            // Converts the flat row to a packed position. The
                                            // child part is -1 when the row is a group header.
                                            final long netpos = left.getExpandableListPosition(npos);
                                            final int ngpos = ExpandableListView.getPackedPositionGroup(netpos);
                                            int cpos = ExpandableListView.getPackedPositionChild(netpos);

                                            // Hovering the header of an expanded group is treated
                                            // as hovering its first child.
                                            if (cpos == -1 && left.isGroupExpanded(ngpos)) {
                                                // Selecting a group...force on first child.
                                                cpos = 0;
                                            }

                                            // Combined id of the dragged channel within the
                                            // hovered group, used for every adapter call below.
                                            final long ncgid = leftAdapter.getCombinedChildId(
                                                    leftAdapter.getGroupId(ngpos), aCurrentChannelId);

                                            // Entering a different group: the item leaves the
                                            // previous group unless that group was being ignored.
                                            if (aCurrentGroupPos != ngpos) {
                                                boolean doAddItem = false;

                                                // Remove from current group.
                                                if (aCurrentGroupPos != -1 && !aIgnoreCurrentGroup) {
                                                    doAddItem = doAddItem || leftAdapter.removeItem(
                                                            leftAdapter.getCombinedChildId(leftAdapter.getGroupId(aCurrentGroupPos), aCurrentChannelId));
                                                }

                                                // Make sure we don't add later.
                                                aHandler.removeMessages(MSG_EXPAND);

                                                aCurrentGroupPos = ngpos;
                                                aCurrentChannelPos = -1;

                                                // The channel already exists in the hovered group.
                                                // Only a drag started by this list adopts it as the
                                                // moving item; otherwise the group is ignored and
                                                // the drop shown as disabled.
                                                if (leftAdapter.hasItem(ncgid)) {
                                                    if (aOwnerStarted) {
                                                        doAddItem = leftAdapter.setMovingItem(ncgid) || doAddItem;
                                                        aIgnoreCurrentGroup = false;
                                                        aOwnerStarted = false;

                                                        event.newState = ENABLED_STATE_SET;
                                                    } else {
                                                        aIgnoreCurrentGroup = true;
                                                        event.newState = DISABLED_STATE_SET;
                                                    }
                                                } else {
                                                    // Adds the channel to the hovered group and marks it
                                                    // as the moving item. Each adapter call reports
                                                    // whether it changed anything.
                                                    doAddItem = leftAdapter.addItem(ncgid) || doAddItem;
                                                    doAddItem = leftAdapter.setMovingItem(ncgid) || doAddItem;
                                                    aIgnoreCurrentGroup = false;

                                                    event.newState = ENABLED_STATE_SET;
                                                }

                                                needRefresh = needRefresh || doAddItem;
                                            }

                                            // Inside a usable group, hovering a child moves the
                                            // item to that child position. Hovering the header
                                            // instead schedules the delayed expand.
                                            if (!aIgnoreCurrentGroup) {
                                                if (cpos != -1) {
                                                    // Sorting runs only when the hovered child changes,
                                                    // so staying over one row does not resort on every
                                                    // move.
                                                    if (cpos != aCurrentChannelPos) {
                                                        // Within different child, move item.
                                                        needRefresh = leftAdapter.sortItem(ncgid,
                                                                ExpandableListView.getPackedPositionForChild(aCurrentGroupPos, cpos))
                                                                || needRefresh;
                                                        aCurrentChannelPos = cpos;
                                                    }
                                                } else {
                                                    // In group, check if need to expand.
                                                    if (!aHandler.hasMessages(MSG_EXPAND)) {
                                                        // Only one expand is pending at a time. It fires
                                                        // after 1000 ms unless the pointer changes group
                                                        // first, which removes it.
                                                        aHandler.sendEmptyMessageDelayed(MSG_EXPAND, 1000L);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Place in trash.
                                            event.newState = DISABLED_STATE_SET;
                                            aHandler.removeMessages(MSG_EXPAND);
                                        }
                                    } else if (aCurrentGroupId != -1) {
                                        final int npos = left.pointToPosition((int) event.x, (int) event.y);

                                        if (npos != -1) {
                                            final long ngpos = left.getExpandableListPosition(npos);
                                            final int groupPos = ExpandableListView.getPackedPositionGroup(ngpos);

                                            // Reacts only when the hovered group position changes.
                                            if (aCurrentGroupPos != groupPos) {
                                                final long ncid = leftAdapter.getCombinedGroupId(aCurrentGroupId);

                                                boolean doSort = leftAdapter.setMovingItem(ncid);

                                                if (!leftAdapter.hasItem(ncid)) {
                                                    doSort = leftAdapter.addItem(ncid) || doSort;
                                                }

                                                // The packed position from getExpandableListPosition
                                                // is the sort target.
                                                doSort = leftAdapter.sortItem(ncid, ngpos) || doSort;
                                                aCurrentGroupPos = groupPos;

                                                needRefresh = needRefresh || doSort;

                                                event.newState = ENABLED_STATE_SET;
                                            }
                                        }
                                    }

                                    break;
                                }

                                // Actions 4 and 6 share one cleanup; only action 6 saves
                                // afterwards.
                                case 4:

                                case 6: {
                                    boolean doSort = false;

                                    // Only leaving the list removes the dragged channel from its current group.
                                    if (event.action == 4 && aCurrentGroupPos != -1 && aCurrentChannelId != -1
                                            && !aIgnoreCurrentGroup) {
                                        doSort = leftAdapter.removeItem(
                                                leftAdapter.getCombinedChildId(
                                                        leftAdapter.getGroupId(aCurrentGroupPos), aCurrentChannelId));
                                    }

                                    // Clears the moving mark with -1L, so no item stays
                                    // highlighted after the drag.
                                    doSort = leftAdapter.setMovingItem(-1L) || doSort;

                                    // Resets all drag state, so the next drag starts with nothing
                                    // tracked and no ownership flag.
                                    aCurrentGroupPos = -1;
                                    aCurrentGroupId = -1;
                                    aCurrentChannelPos = -1;
                                    aCurrentChannelId = -1;
                                    aIgnoreCurrentGroup = false;
                                    aOwnerStarted = false;

                                    // Drops any pending expand so it cannot fire after the drag
                                    // has ended.
                                    aHandler.removeMessages(MSG_EXPAND);

                                    needRefresh = needRefresh || doSort;

                                    // Action 6 submits the result. onChannelsSubmit saves only if
                                    // the edit groups became dirty.
                                    if (event.action == 6) {
                                        onChannelsSubmit();
                                    }

                                    break;
                                }
                            }

                            // Notifies the list once, and only if some adapter call reported a
                            // change.
                            if (needRefresh) {
                                leftAdapter.notifyDataSetChanged();
                            }

                            // Every drag event is reported as handled.
                            return true;
                        }

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public boolean accepts(final DragData dragData) {
                            // The list accepts only payload types 1, 2 and 3, the same ones action
                            // 2 reads.
                            return (dragData.hasType(2))
                                    || (dragData.hasType(1))
                                    || (dragData.hasType(3));
                        }
                    });

                    // Long click starts a drag through the same listener used for group clicks.
                    left.setOnItemLongClickListener(settingsEditListener);

                    // Opens the first group unless the list is empty or begins with the
                    // placeholder row.
                    if (!adapter.isEmpty() && adapter.getGroup(0) != EditChannelGroup.PLACEHOLDER) {
                        left.expandGroup(0);
                    }
                } else {
                    // Cached layout: the existing adapter is reused and refreshed.
                    final ExpandableListView left = ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class);
                    adapter = (SettingsEditChannelGroupAdapter) left.getExpandableListAdapter();
                    // The groups may have been saved while the cached list was off screen.
                    adapter.notifyDataSetChanged();
                }

                // Turns off any delete mode left over from an earlier visit.
                adapter.clearDelete();
            }

            // Resolve Session for prefill detection, since it could have been updated/replaced in the meantime.
            final Session sessionLocal = Session.getInstance();

            // With no edit groups, the first visit on this intent opens preselection. Later visits
            // create one empty group and expand it.
            if (sessionLocal.getEditUserChannelGroups().length == 0) {
                if (!intent.getBooleanExtra("prefilled", false)) {
                    // A null view is passed because onFillClicked only starts the preselection
                    // activity.
                    onFillClicked(null);
                } else {
                    sessionLocal.newEditUserChannelGroup();
                    // Expands group 0, the group just created.
                    ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class).expandGroup(0);
                }
            }

            // Marked after the check, so preselection is opened automatically at most once for
            // this intent.
            intent.putExtra("prefilled", true);

            // Display correct buttons.
            if (Session.getInstance().getUserChannelGroups().length == 0) {
                final View fill = findViewById(R.id.navigation_button_settings_fill);

                if (fill != null) {
                    fill.setVisibility(View.VISIBLE);
                }

                final View clear = findViewById(R.id.navigation_button_settings_clear);

                if (clear != null) {
                    clear.setVisibility(View.GONE);
                }
            } else {
                final View fill = findViewById(R.id.navigation_button_settings_fill);

                if (fill != null) {
                    fill.setVisibility(View.GONE);
                }

                final View clear = findViewById(R.id.navigation_button_settings_clear);

                if (clear != null) {
                    clear.setVisibility(View.VISIBLE);
                }
            }

            // Both channel tabs and the help tab highlight the channels navigation item.
            requestedTab = SCREEN_TYPE_EDIT_CHANNELS;
        } else if (sessionTab == TAB_CHANNELS_ADD) {
            // Channel choice tab for one group.
            trackCurrentPageView("Einstellungen/Sender");

            // The group id comes from the intent. -1, or an id the session does not know, falls
            // back below.
            EditChannelGroup channelGroup = session.getEditUserChannelGroup(
                    intent.getIntExtra(EXTRA_EDIT_CHANNEL_GROUP, -1));

            if (channelGroup == null) {
                // Find any other channel group...
                final EditChannelGroup[] editUserChannelGroups = session.getEditUserChannelGroups();

                // Takes a non-null group chosen by Helper.selectNotNull from the session's edit
                // groups.
                channelGroup = Helper.selectNotNull(editUserChannelGroups);

                if (channelGroup == null) {
                    // No channel group at all, select channels tab instead.
                    setSelectedTab(TAB_CHANNELS);
                    return;
                } else {
                    // Stores the fallback id so later refreshes stay on this group.
                    intent.putExtra(EXTRA_EDIT_CHANNEL_GROUP, channelGroup.getId());
                }
            }

            if (!isOnScreen(R.layout.mainframe_settings_channels_choice)) {
                // The cache state is read before setupLayout, since it decides whether a new
                // adapter and a layout listener are needed.
                final boolean onScreenInCache = isInCache(R.layout.mainframe_settings_channels_choice);

                // Setup layout.
                setupLayout(R.layout.navigation_top_details, R.layout.mainframe_settings_channels_choice);

                // Show back button.
                findViewById(R.id.navigation_button_back).setVisibility(View.VISIBLE);

                setPrimaryTitle(R.string.settingsChannelConfigChoice);
                // The secondary title shows the group's clean name.
                setSecondaryTitle(channelGroup.getNameClean());

                // Init adapter.
                final SettingsChannelAdapter adapter;
                // The first AbsListView in the main frame holds the channel list.
                final AbsListView adapterView = ViewUtil.findViewByClass(getMainFrame(), AbsListView.class);

                if (!onScreenInCache) {
                    adapter = new SettingsChannelAdapter(Session.getInstance());
                    adapterView.setAdapter(adapter);
                } else {
                    adapter = (SettingsChannelAdapter) adapterView.getAdapter();
                }

                // Finds the first channel in ALL_MAIN that the group lacks and scrolls it to a
                // third of the list height. For example, a 900 px tall list puts it 300 px from
                // the top. The loop stops after the first missing channel.
                final int[] allChannels = ChannelGroup.ALL_MAIN.getChannels();
                final int currentChannelGroupId = channelGroup.getId();

                for (int i = 0; i < allChannels.length; ++i) {
                    if (!channelGroup.hasChannel(allChannels[i])) {
                        final int nextChannelPos = i;

                        if (!onScreenInCache) {
                            // On a fresh layout the list has no size yet, so the scroll waits for
                            // the first layout change. The listener then removes itself so it runs
                            // once.
                            adapterView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                    view.removeOnLayoutChangeListener(this);

                                    adapterView.smoothScrollToPositionFromTop(nextChannelPos, (bottom - top) / 3);
                                }
                            });
                        } else {
                            // On a cached list it first scrolls up as far as possible, then after
                            // 100 ms scrolls to the target position.
                            adapterView.smoothScrollBy(Integer.MIN_VALUE, 1);

                            adapterView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapterView.smoothScrollToPositionFromTop(nextChannelPos, adapterView.getHeight() / 3);
                                }
                            }, 100);
                        }

                        break;
                    }
                }

                // Binds the adapter to the group's id after the scroll is set up, on both the new
                // and the cached path.
                adapter.setAdapter(currentChannelGroupId);
            } else {
                // Already on screen: only the adapter is pointed at the current group again.
                final AdapterView adapterView = ViewUtil.findViewByClass(getMainFrame(), AdapterView.class);
                final SettingsChannelAdapter adapter = (SettingsChannelAdapter) adapterView.getAdapter();
                adapter.setAdapter(channelGroup.getId());
            }

            requestedTab = SCREEN_TYPE_EDIT_CHANNELS;
        } else if (sessionTab == TAB_CHANNELS_HELP) {
            // Help tab. It calls setupLayout on every refresh, with no on-screen check.
            trackCurrentPageView("Einstellungen/Sender/Hilfe");

            // The cache state is read before setupLayout, since it decides whether the pager still
            // needs its adapter and listener.
            final boolean onScreenInCache = isInCache(R.layout.mainframe_settings_channels_help);

            // Setup layout.
            setupLayout(R.layout.navigation_top_details, R.layout.mainframe_settings_channels_help);

            setPrimaryTitle("Hilfe");
            setSecondaryTitle(null);

            // Show back button.
            findViewById(R.id.navigation_button_back).setVisibility(View.VISIBLE);

            if (!onScreenInCache) {
                final HelpAdapter adapter = new HelpAdapter(this);
                final ViewPager viewPager = ViewUtil.findViewByClass(getMainFrame(), ViewPager.class);

                viewPager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // Shows the page as "n / count". For example, position 0 of 5 pages shows
                        // "1 / 5".
                        setSecondaryTitle((position + 1) + " / " + adapter.getCount());
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                    }
                });

                viewPager.setAdapter(adapter);
            } else {
                final ViewPager viewPager = ViewUtil.findViewByClass(getMainFrame(), ViewPager.class);
                // Cached pager: the counter is rebuilt from the current selection.
                setSecondaryTitle((viewPager.getSelectedItemPosition() + 1) + " / " + viewPager.getCount());
            }

            requestedTab = SCREEN_TYPE_EDIT_CHANNELS;
        }

        // Highlights the requested item and clears the other three. NONE clears all four.
        setNavigationItemSelected(SCREEN_TYPE_EDIT_CHANNELS, requestedTab == SCREEN_TYPE_EDIT_CHANNELS, false);
        setNavigationItemSelected(SCREEN_TYPE_EDIT_PROFILE, requestedTab == SCREEN_TYPE_EDIT_PROFILE, false);
        setNavigationItemSelected(SCREEN_TYPE_SUBSCRIPTION, requestedTab == SCREEN_TYPE_SUBSCRIPTION, false);
        setNavigationItemSelected(SCREEN_TYPE_EDIT_STARTUP, requestedTab == SCREEN_TYPE_EDIT_STARTUP, false);
    }

    /**
     * Updates the screen's EditUserProfile with the on-screen data.
     *
     * @return True if edit user profile has been updated, or false if passwords do not match.
     */
    private boolean updateEditUserProfile() {
        // Returns true without touching the profile when the profile layout is not on screen, so
        // callers on other tabs can proceed.
        final View[] onScreen = getOnScreen(R.layout.mainframe_myklack_settings_profile);

        if (onScreen != null && onScreen.length > 0) {
            final EditUserProfile editUserProfile = Session.getInstance().getEditUserProfile();

            // Defaults apply when a password field is missing. Both values pass through
            // Helper.selectNotEmpty before setPassword.
            String password = "";
            String passwordRepeat = "";

            TextView textView;

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfilePassword);

            if (textView != null) {
                password = textView.getText().toString();
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfilePasswordRepeat);

            if (textView != null) {
                passwordRepeat = textView.getText().toString();
            }

            // Validates the passwords first. On a mismatch a message is shown and no other field
            // is copied.
            if (!editUserProfile.setPassword(Helper.selectNotEmpty(password), Helper.selectNotEmpty(passwordRepeat))) {
                setShortMessage(de.gong.base.R.string.textShortMessageUserProfilePasswordMismatch);
                return false;
            }

            final CompoundButton checkable = (CompoundButton) ViewUtil.findViewById(onScreen, R.id.myklackProfileGender);

            if (checkable != null) {
                // Writes "1" or "0", matching the "1" check used when onRefresh fills the switch.
                editUserProfile.setIsMale(checkable.isChecked() ? "1" : "0");
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileFirstName);

            if (textView != null) {
                editUserProfile.setFirstName(textView.getText().toString());
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileLastName);

            if (textView != null) {
                editUserProfile.setLastName(textView.getText().toString());
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileAddress);

            if (textView != null) {
                editUserProfile.setAddress(textView.getText().toString());
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileZip);

            if (textView != null) {
                editUserProfile.setZip(textView.getText().toString());
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileCity);

            if (textView != null) {
                editUserProfile.setCity(textView.getText().toString());
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfilePhone);

            if (textView != null) {
                editUserProfile.setPhone(textView.getText().toString());
            }

            textView = (TextView) ViewUtil.findViewById(onScreen, R.id.myklackProfileBirthday);

            if (textView != null) {
                editUserProfile.setBirthday(textView.getText().toString());
            }
        }

        // Also reached when the profile layout is not on screen.
        return true;
    }

    /**
     * Saves the edited user profile.
     *
     * @param view The view originating call.
     */
    public void onProfileSubmit(final View view) {
        // Clears the old message first, so a mismatch message is not shown beside an earlier one.
        clearShortMessage();

        if (!updateEditUserProfile()) {
            return;
        }

        // Profile saves use the (false, true) flags, while channel saves use (true, false). A null
        // intent starts nothing, but the floating view is still hidden.
        final Intent intent = SaveSettingsProgressActivity.createIntent(this, false, true);

        if (intent != null) {
            startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
        }

        hideFloating();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Sends each known request code to its handler. The superclass is called afterwards for
        // every code, known or not.
        switch (requestCode) {
            case REQUEST_CODE_SAVE_PROFILE: {
                onHandleSaveProfileResult(resultCode, data);

                break;
            }

            case REQUEST_CODE_SAVE_CHANNELS: {
                onHandleSaveChannelsResult(resultCode, data);

                break;
            }

            case REQUEST_CODE_ADD_CHANNELS: {
                onHandleAddChannelsResult(resultCode, data);

                break;
            }

            case REQUEST_CODE_PRESELECTION: {
                onHandlePreselectionResult(resultCode, data);

                break;
            }

            case REQUEST_CODE_COUPON: {
                onHandleCouponResult(resultCode, data);

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the result when returning from {@link CouponProgressActivity}.
     *
     * @param resultCode The result code.
     * @param data       An intent possibly carrying a coupon message.
     */
    private void onHandleCouponResult(final int resultCode, final Intent data) {
        // A missing intent or an empty message shows nothing. Otherwise the message stays for 5000
        // ms.
        final String message = data != null
                ? Helper.selectNotEmpty(data.getStringExtra(EXTRA_COUPON_MESSAGE))
                : null;

        if (message != null) {
            setShortMessage(message, 5000L);
        }

        // Refreshes the cross-device token and redraws whatever the result code was.
        refreshCrossDeviceToken();

        doRefresh();
    }

    /**
     * Handles the result when returning from {@link PreselectionProgressActivity}.
     *
     * @param resultCode The result code.
     * @param data       The result intent.
     */
    private void onHandlePreselectionResult(final int resultCode, final Intent data) {
        // Only a successful preselection is saved. Group 0 is then opened unless it is the
        // placeholder, and delete mode is turned off.
        if (resultCode == RESULT_OK) {
            // Save the result.
            onChannelsSubmit();

            final ExpandableListView left = ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class);

            if (left != null) {
                final SettingsEditChannelGroupAdapter adapter =
                        (SettingsEditChannelGroupAdapter) left.getExpandableListAdapter();

                if (adapter != null) {

                    if (adapter.getGroup(0) != EditChannelGroup.PLACEHOLDER) {
                        left.expandGroup(0);
                    }

                    adapter.clearDelete();
                }
            }
        }
    }

    /**
     * Handles the result when returning from {@link SettingsActivity#onProfileSubmit(View)}.
     * <p>
     * If successful proceeds with possible pending action or resetting {@link #aEditUserProfile}.
     *
     * @param resultCode The result code.
     * @param data       An intent possibly carrying the pending action.
     */
    private void onHandleSaveProfileResult(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            final Session session = Session.getInstance();
            // Commits the saved profile edits into the session.
            session.commitEditUserProfile();

            boolean handlePendingAction = true;

            if (data != null) {
                final int tab = data.getIntExtra(EXTRA_PENDING_TAB, -1);

                // A pending tab wins over a pending klackview, and that over a pending logout.
                // Only one is acted on.
                if (tab != -1) {
                    handlePendingAction = false;
                    setSelectedTab(tab);
                } else {
                    final int klackView = data.getIntExtra(EXTRA_PENDING_KLACKVIEW, SCREEN_TYPE_NONE);

                    if (klackView != SCREEN_TYPE_NONE) {
                        handlePendingAction = false;
                        onShowKlackView(klackView);
                    } else if (data.getBooleanExtra(EXTRA_PENDING_LOGOUT, false)) {
                        handlePendingAction = false;
                        onLogoutClicked(null);
                    }
                }
            }

            // With no pending action, clearing the field makes the next onRefresh rebuild the form
            // from the committed profile.
            if (handlePendingAction) {
                aEditUserProfile = null;
            }

            // The message is attached to this activity's intent for display.
            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageSaveChangesSuccess);
        } else {
            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageSaveChangesFailed);
        }
    }

    /**
     * Handles the result when returning from {@link SettingsActivity#onChannelsSubmit()}.
     * <p>
     * If successful commits the channel groups and switches the current channel groups, otherwise rolls back.
     *
     * @param resultCode The result code.
     * @param data       The result intent.
     */
    private void onHandleSaveChannelsResult(final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            final Session session = Session.getInstance();
            // A successful save commits the edit groups. The current groups switch to the main
            // list when the user groups are empty, and to the user's otherwise.
            session.commitEditUserChannelGroups();

            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageSaveChangesSuccess);

            if (Session.getInstance().isUserChannelGroupsEmpty()) {
                Session.getInstance().switchCurrentToMain();
            } else {
                Session.getInstance().switchCurrentToUser();
            }
        } else {
            final Session session = Session.getInstance();
            // A failed save discards the edits by rolling back to the committed groups.
            session.rollbackEditUserChannelGroups();

            setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageSaveChangesFailed);
        }
    }

    /**
     * Handles the result of adding channels.
     * <p>
     * If successful saves dirty channel groups, otherwise rolls back.
     *
     * @param resultCode The result code.
     * @param data       The result intent.
     */
    private void onHandleAddChannelsResult(final int resultCode, final Intent data) {
        // A successful add saves only when something changed; a cancelled or failed add rolls back
        // the edits.
        if (resultCode == RESULT_OK) {
            // Save
            if (Session.getInstance().isEditUserChannelGroupsDirty()) {
                // Save the result.
                startActivityForResult(SaveSettingsProgressActivity.createIntent(this,
                        true, false), REQUEST_CODE_SAVE_CHANNELS);
            }
        } else {
            // Revert
            final Session session = Session.getInstance();
            session.rollbackEditUserChannelGroups();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        final int sessionTab = getSelectedTab();

        // Back from the FAQ returns to the subscribe tab, unless the activity was opened only for
        // the FAQ.
        if (sessionTab == TAB_SUBSCRIBE_FAQ) {
            final Intent intent = getIntent();

            // Leave only if opened as FAQ only.
            if (intent != null && intent.getBooleanExtra(EXTRA_FAQ_ONLY, false)) {
                super.onBackPressed();
            } else {
                // Select the premium page.
                setSelectedTab(TAB_SUBSCRIBE);
            }
        } else if (sessionTab == TAB_CHANNELS_ADD || sessionTab == TAB_CHANNELS_HELP) {
            // Return to channel config.
            setSelectedTab(TAB_CHANNELS);
        } else {
            // Any other tab leaves through the default back handling.
            super.onBackPressed();
        }
    }

    /**
     * Shows the given klackview, asking to save a dirty user profile first.
     *
     * @param klackView The klackview to show.
     */
    @Override
    public void onShowKlackView(final int klackView) {
        final Session session = Session.getInstance();

        // Logged in: the form is copied into the profile first, and a password mismatch stops
        // here.
        if (session.hasSession()) {
            // Make sure if logged in to update the screen's edit user, may fail if illegal password.
            if (!updateEditUserProfile()) {
                return;
            }

            // Prompt if user profile is dirty.
            if (session.getEditUserProfile().isDirty()) {
                // Yes saves with the target screen as a pending klackview, which
                // onHandleSaveProfileResult opens after success. No resets the profile, leaves the
                // profile tab and tries again.
                final YesNoDialog dialog = new YesNoDialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question) {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onYesPressed() {
                        final Intent intent = SaveSettingsProgressActivity.createIntent(SettingsActivity.this, false, true);

                        if (intent != null) {
                            intent.putExtra(EXTRA_PENDING_KLACKVIEW, klackView);
                            startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onNoPressed() {
                        // Resets the edits and sets tab 0 before retrying the switch.
                        Session.getInstance().getEditUserProfile().reset();
                        getIntent().putExtra(EXTRA_SELECTED_TAB, 0);
                        doRefresh();
                        onShowKlackView(klackView);
                    }
                };

                dialog.setTitle(null);
                dialog.setMessage("Änderungen speichern?");
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                // Returns after showing the prompt; the screen changes only from the dialog
                // buttons.
                hideFloating();
                return;
            }
        }

        // Four screen types map to tabs of this activity; any other goes to the superclass.
        if (klackView == SCREEN_TYPE_SUBSCRIPTION) {
            setSelectedTab(TAB_SUBSCRIBE);
            hideFloating();
            return;
        } else if (klackView == SCREEN_TYPE_EDIT_CHANNELS) {
            setSelectedTab(TAB_CHANNELS);
            hideFloating();
            return;
        } else if (klackView == SCREEN_TYPE_EDIT_STARTUP) {
            setSelectedTab(TAB_START_ACTIVITY);
            hideFloating();
            return;
        } else if (klackView == SCREEN_TYPE_EDIT_PROFILE) {
            setSelectedTab(TAB_PROFILE);
            hideFloating();
            return;
        }

        super.onShowKlackView(klackView);
    }

    /**
     * Saves dirty channel groups, remotely if logged in, otherwise locally.
     */
    public void onChannelsSubmit() {
        final Session session = Session.getInstance();

        // Nothing is saved unless the edit groups are dirty.
        if (session.isEditUserChannelGroupsDirty()) {
            if (session.hasSession()) {
                // Logged in: saves remotely through the progress activity.
                final Intent intent = SaveSettingsProgressActivity.createIntent(this, true, false);

                if (intent != null) {
                    clearShortMessage();
                    startActivityForResult(intent, REQUEST_CODE_SAVE_CHANNELS);
                }
            } else {
                // Not logged in: calls the result handler directly with RESULT_OK, so the groups
                // are committed locally as if a remote save had succeeded, then refreshes.
                onActivityResult(REQUEST_CODE_SAVE_CHANNELS, RESULT_OK, null);
                doRefresh();
            }
        }
    }

    /**
     * Opens the channel choice for the expanded channel group.
     *
     * @param v The view originating call.
     */
    public void onAddChannelsClicked(final View v) {
        // Picks the first expanded group as the target; group clicks keep at most one expanded.
        final ExpandableListView list = ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class);

        if (list != null) {
            final ExpandableListAdapter adapter = list.getExpandableListAdapter();

            for (int i = 0, l = adapter.getGroupCount(); i < l; ++i) {
                if (list.isGroupExpanded(i)) {
                    // Stores the group id on the intent before switching tabs, since
                    // TAB_CHANNELS_ADD reads it there.
                    getIntent().putExtra(EXTRA_EDIT_CHANNEL_GROUP, (int) adapter.getGroupId(i));
                    setSelectedTab(TAB_CHANNELS_ADD);

                    return;
                }
            }

            // Shown when no group is expanded.
            setShortMessage("Es ist keine Sendergruppe ausgewählt.");
        }
    }

    /**
     * Adding a channel group is not implemented.
     *
     * @param v The view originating call.
     */
    public void onAddChannelGroupClicked(final View v) {
        // Shows a short message only.
        setShortMessage("Das ist leider noch nicht implementiert.");
    }

    /**
     * Asks the user to clear all channel groups.
     *
     * @param v The view originating call.
     */
    public void onClearClicked(final View v) {
        // Asks only when edit groups exist.
        if (Session.getInstance().getEditUserChannelGroups().length > 0) {
            final YesNoDialog dialog = new YesNoDialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question) {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onYesPressed() {
                    // Submits only when clearing reported a change.
                    if (Session.getInstance().clearEditUserChannelGroups()) {
                        onChannelsSubmit();
                    }
                }
            };

            dialog.setTitle(null);
            dialog.setMessage("Wirklich alle Einstellungen löschen?");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    }

    /**
     * Takes user to preselection.
     * <p>
     * Save or cancel will return back here.
     *
     * @param v The view originating call.
     */
    public void onFillClicked(final View v) {
        // The result is handled in onHandlePreselectionResult.
        startActivityForResult(PreselectionProgressActivity.createIntent(this), REQUEST_CODE_PRESELECTION);
    }

    /**
     * Callback for login redo or cancel.
     * <p>
     * If cancelled and the profile tab is selected, then finish the activity entirely.
     *
     * @param resultCode The result code.
     * @param data       The result intent.
     */
    @Override
    protected void onHandleLoginResult(final int resultCode, final Intent data) {
        // A cancelled login while on the profile tab closes the activity, since that tab cannot be
        // shown without a session.
        if (resultCode == RESULT_CANCELED) {
            if (getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0) == TAB_PROFILE) {
                finish();
            }
        }

        super.onHandleLoginResult(resultCode, data);
    }

    /**
     * Toggles channel group item delete button visible to enabled/disabled or vice verse.
     *
     * @param v The view originating call.
     */
    public void onToggleDeleteChannelsClicked(final View v) {
        // Does nothing when the list or its adapter is missing.
        final ExpandableListView list = ViewUtil.findViewByClass(getMainFrame(), ExpandableListView.class);

        if (list != null) {
            final ExpandableListAdapter adapter = list.getExpandableListAdapter();

            if (adapter != null) {
                ((SettingsEditChannelGroupAdapter) adapter).toggleDelete();
            }
        }
    }

    /**
     * Selects the subscribe tab.
     *
     * @param v The view originating call.
     */
    public void onSelectTabSubscribe(final View v) {
        setSelectedTab(TAB_SUBSCRIBE);
    }

    /**
     * Selects the channels help tab.
     *
     * @param v The view originating call.
     */
    public void onSelectTabHelp(final View v) {
        setSelectedTab(TAB_CHANNELS_HELP);
    }

    /**
     * Returns the currently selected tab.
     *
     * @return Currently selected tab, defaults to 0.
     */
    private int getSelectedTab() {
        // Reads the tab from this activity's intent; 0 when none is set.
        return getIntent().getIntExtra(EXTRA_SELECTED_TAB, 0);
    }

    /**
     * Selects a tab, asking to save a dirty user profile first when leaving the profile tab.
     *
     * @param tab The destination tab to select.
     * @return True if tab has been changed.
     */
    private boolean setSelectedTab(final int tab) {
        final Intent intent = getIntent();
        final int selectedTab = getSelectedTab();
        boolean doRefresh = false;

        // Selecting the current tab only hides the floating view and returns false.
        if (selectedTab != tab) {
            // Leaving the profile tab while logged in: the form is copied into the profile first.
            // A password mismatch blocks the change.
            if (selectedTab == TAB_PROFILE) {
                final Session session = Session.getInstance();

                if (session.hasSession()) {
                    // Make sure if logged in to update the screen's edit user, may fail if illegal password.
                    if (!updateEditUserProfile()) {
                        return false;
                    }

                    // Prompt if user profile is dirty.
                    if (session.getEditUserProfile().isDirty()) {
                        // Yes saves with the target tab as pending, and onHandleSaveProfileResult
                        // then selects it. No resets the edits and switches directly.
                        final YesNoDialog dialog = new YesNoDialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question) {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onYesPressed() {
                                final Intent intent = SaveSettingsProgressActivity.createIntent(SettingsActivity.this, false, true);

                                if (intent != null) {
                                    intent.putExtra(EXTRA_PENDING_TAB, tab);
                                    startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
                                }
                            }

                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            public void onNoPressed() {
                                Session.getInstance().getEditUserProfile().reset();
                                getIntent().putExtra(EXTRA_SELECTED_TAB, tab);
                                doRefresh();
                            }
                        };

                        dialog.setTitle(null);
                        dialog.setMessage("Änderungen speichern?");
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        hideFloating();
                        // Returns false while the prompt is open; the switch then happens from the
                        // dialog buttons.
                        return false;
                    }
                }
            }

            // Writes the tab into the intent before refreshing, so onRefresh builds the new tab.
            intent.putExtra(EXTRA_SELECTED_TAB, tab);

            doRefresh();

            doRefresh = true;
        }

        hideFloating();
        // True only when the tab was switched right away.
        return doRefresh;
    }

    /**
     * Logs out, asking to save a dirty user profile first.
     *
     * @param view The view originating call.
     */
    @Override
    public void onLogoutClicked(final View view) {
        final Session session = Session.getInstance();

        // Logged in: the form is copied into the profile first, and a password mismatch stops the
        // logout.
        if (session.hasSession()) {
            // Make sure if logged in to update the screen's edit user, may fail if illegal password.
            if (!updateEditUserProfile()) {
                return;
            }

            // Prompt if user profile is dirty.
            if (session.getEditUserProfile().isDirty()) {
                // Yes saves with a pending logout, which onHandleSaveProfileResult performs after
                // success. No resets the edits, leaves the profile tab and retries the logout.
                final YesNoDialog dialog = new YesNoDialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question) {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onYesPressed() {
                        final Intent intent = SaveSettingsProgressActivity.createIntent(SettingsActivity.this, false, true);

                        if (intent != null) {
                            intent.putExtra(EXTRA_PENDING_LOGOUT, true);
                            startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
                        }
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onNoPressed() {
                        Session.getInstance().getEditUserProfile().reset();
                        getIntent().putExtra(EXTRA_SELECTED_TAB, 0);
                        doRefresh();

                        onLogoutClicked(null);
                    }
                };

                dialog.setTitle(null);
                dialog.setMessage("Änderungen speichern?");
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                hideFloating();
                return;
            }
        }

        // Logs out through the superclass once no unsaved profile edits remain.
        super.onLogoutClicked(view);
    }

    /**
     * Pages the view pager to the left.
     *
     * @param view The view originating call.
     */
    public void onNavigateLeft(final View view) {
        // Does nothing when the main frame has no ViewPager.
        final ViewPager viewPager = ViewUtil.findViewByClass(getMainFrame(), ViewPager.class);

        if (viewPager != null) {
            viewPager.doPagingPrevious();
        }
    }

    /**
     * Pages the view pager to the right.
     *
     * @param view The view originating call.
     */
    public void onNavigateRight(final View view) {
        final ViewPager viewPager = ViewUtil.findViewByClass(getMainFrame(), ViewPager.class);

        if (viewPager != null) {
            viewPager.doPagingNext();
        }
    }

    /**
     * Shows a dialog to enter a coupon.
     *
     * @param view The view originating call.
     */
    @SuppressWarnings({"EmptyMethod", "unused"})
    public void onSelectTabCoupon(final View view) {
        // Yes sends the entered text to the coupon activity, and No just closes. The dialog can
        // also be cancelled by back or an outside touch.
        final InputDialog dialog = new InputDialog(this, evlator.klack.base.R.style.AppTheme_Dialog_Question) {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onYesPressed() {
                startActivityForResult(CouponProgressActivity.createIntent(SettingsActivity.this, getInput().toString()), REQUEST_CODE_COUPON);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected void onCreate(final Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                ((TextView) findViewById(evlator.klack.base.R.id.popupdialog_button_yes)).setText("Abschicken");
                ((TextView) findViewById(evlator.klack.base.R.id.popupdialog_button_no)).setText("Abbrechen");
                setCancelable(true);
                setCanceledOnTouchOutside(true);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onNoPressed() {
            }
        };

        dialog.setMessage(getString(de.gong.base.R.string.textPopupCouponInput));
        dialog.show();
    }

    /**
     * Callback when a purchase has been clicked.
     */
    @Override
    public void onPurchaseClicked(final String sku) {
        // Starts the purchase through the Application, with this activity as context and as
        // listener.
        final Application application = (Application) getApplication();
        application.startPurchase(this, this, sku);
    }

    /**
     * Callback when the contact support has been clicked.
     *
     * @param view The view originating the tab change.
     */
    public void onSelectTabContactSupport(final View view) {
        // Opens a mail to the support address through onMailToClicked.
        onMailToClicked(view, "mailto:support@mail.example");
    }

    /**
     * Callback when the FAQ tab has been clicked.
     *
     * @param view The view originating the tab change.
     */
    public void onSelectTabFAQ(final View view) {
        // Switches to the FAQ tab, which passes through the profile save prompt when needed.
        setSelectedTab(TAB_SUBSCRIBE_FAQ);
    }

    /**
     * Returns an intent to start {@link SettingsActivity} with the channels tab selected.
     *
     * @param context The context for the intent.
     * @return An {@link AbstractActivity} prepared intent.
     */
    static Intent createMyChannelsIntent(final Context context) {
        // Opens on the channel groups tab, with the secondary question extra set to true.
        final Intent intent = createIntent(context, SettingsActivity.class);

        intent.putExtra(EXTRA_SELECTED_TAB, TAB_CHANNELS);
        intent.putExtra(EXTRA_SECONDARY_QUESTION, true);

        return intent;
    }

    /**
     * Returns an intent to start {@link SettingsActivity} with the subscribe tab selected.
     *
     * @param context The context for the intent.
     * @return An {@link AbstractActivity} prepared intent, or null if subscription views are disabled.
     */
    static Intent createSubscriptionIntent(final Context context) {
        // Returns null when subscription views are disabled, so callers must check before starting
        // it.
        if (!context.getResources().getBoolean(de.gong.base.R.bool.subscriptionViewsEnabled)) {
            return null;
        }

        final Intent intent = createIntent(context, SettingsActivity.class);

        intent.putExtra(EXTRA_SELECTED_TAB, TAB_SUBSCRIBE);

        return intent;
    }

    /**
     * Returns an intent to start {@link SettingsActivity} with the subscribe FAQ tab selected.
     *
     * @param context      The context for the intent.
     * @param finishOnBack Whether back leaves the activity instead of showing the subscribe tab.
     * @return An {@link AbstractActivity} prepared intent, or null if subscription views are disabled.
     */
    static Intent createSubscriptionFAQIntent(final Context context, final boolean finishOnBack) {

        // Returns null when subscription views are disabled.
        if (!context.getResources().getBoolean(de.gong.base.R.bool.subscriptionViewsEnabled)) {
            return null;
        }

        final Intent intent = createIntent(context, SettingsActivity.class);
        intent.putExtra(EXTRA_SELECTED_TAB, TAB_SUBSCRIBE_FAQ);

        // With finishOnBack, back from the FAQ leaves the activity.
        if (finishOnBack) {
            intent.putExtra(EXTRA_FAQ_ONLY, true);
        }

        return intent;
    }

    /**
     * Returns an intent to start {@link SettingsActivity} with the profile tab selected.
     *
     * @param context The context for the intent.
     * @return An {@link AbstractActivity} prepared intent.
     */
    static Intent createProfileIntent(final Context context) {
        // Opens on the profile tab. Without a session, onRefresh starts login.
        final Intent intent = createIntent(context, SettingsActivity.class);

        intent.putExtra(EXTRA_SELECTED_TAB, TAB_PROFILE);

        return intent;
    }

    /**
     * Returns an intent to start {@link SettingsActivity} with the startup activity tab selected.
     *
     * @param context The context for the intent.
     * @return An {@link AbstractActivity} prepared intent.
     */
    static Intent createStartupActivityIntent(final Context context) {
        // Opens on the startup view tab.
        final Intent intent = createIntent(context, SettingsActivity.class);

        intent.putExtra(EXTRA_SELECTED_TAB, TAB_START_ACTIVITY);

        return intent;
    }

    /**
     * Invoked when a newly picked startup activity is available.
     *
     * @param view The clicked {@link View} instance.
     */
    public void onSelectStartupActivity(final View view) {
        // The view's tag must be a StartupActivity constant name; valueOf throws
        // IllegalArgumentException for any other string.
        final Application.StartupActivity selectedStartupActivity =
                Application.StartupActivity.valueOf((String) view.getTag());

        ((Application) getApplication()).setStartupActivity(selectedStartupActivity);
        // Confirms the choice for 2000 ms, and the refresh moves the mark to the new row.
        setShortMessage(selectedStartupActivity + " wurde als Startansicht ausgewählt", 2000L);

        doRefresh();
    }

    public void onCouponSubmit(final View view) {
        final TextView couponInput = findViewById(R.id.subscriptionCouponInput);
        // Trims the typed code, so "  ABC " is sent as "ABC". A blank code starts nothing.
        final String couponCode = couponInput.getText().toString().trim();

        if (couponCode.length() > 0) {
            startActivityForResult(CouponProgressActivity.createIntent(this, couponCode), REQUEST_CODE_COUPON);
        }
    }

    /**
     * Called by the system when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Receives purchase callbacks only while started, since onStop removes the listener again.
        PaymentVault.INSTANCE.addPurchaseActionListener(this);
    }

    /**
     * Called by the system when this activity is no longer visible.
     */
    @Override
    protected void onStop() {
        // Removes the listener before the superclass stops the activity.
        PaymentVault.INSTANCE.removePurchaseActionListener(this);

        super.onStop();
    }

    //region ListView Quick Filter handling

    public void onChannelFilterChanged(final CharSequence filter) {
        // Filtering applies only on the channel choice tab, and only when its list uses
        // SettingsChannelAdapter.
        if (getSelectedTab() == TAB_CHANNELS_ADD) {
            final View v = findViewById(R.id.listing_channels);

            if (null != v) {
                final AdapterView adapterView = ViewUtil.findViewByClass(v, AdapterView.class);

                if (null != adapterView && adapterView.getAdapter() instanceof SettingsChannelAdapter) {
                    final SettingsChannelAdapter channelAdapter = (SettingsChannelAdapter) adapterView.getAdapter();
                    channelAdapter.setFilterText(filter.toString());
                }
            }
        }
    }

    public void onHideSoftInput(final View view) {
        // Hides the soft keyboard for the given view.
        SoftInputUtil.hideSoftKeyboard(view);
    }

    //endregion

    //region Purchase callbacks

    @Override
    public void onConsumeItemFailed(final String errorMessage) {
        // Each purchase and coupon callback just refreshes, so the current tab is rebuilt from the
        // latest state.
        doRefresh();
    }

    @Override
    public void onConsumeItemFinished() {
        doRefresh();
    }

    @Override
    public void onCrossDeviceCouponFailed(final String resourcePath) {
        doRefresh();
    }

    @Override
    public void onCrossDeviceCouponFinished(final CrossDeviceCoupon result) {
        doRefresh();
    }

    @Override
    public void onPurchaseAbort() {
        doRefresh();
    }

    @Override
    public void onPurchaseAlreadyOwned() {
        doRefresh();
    }

    @Override
    public void onPurchaseFailed(final String sku) {
        doRefresh();
    }

    @Override
    public void onPurchaseFinished(final String sku, final String developerPayload, final String orderId, final String party, final Object receiptData) {
        doRefresh();
    }

    @Override
    public void onPurchasesUpdated() {
        doRefresh();
    }

    @Override
    public void onQueryPurchasesDone() {
        doRefresh();
    }

    @Override
    public void onSkuDetailsUpdated() {
        doRefresh();
    }

    @Override
    public void onTrackPurchaseDone(final String errorMessage) {
        doRefresh();
    }

//endregion

}
