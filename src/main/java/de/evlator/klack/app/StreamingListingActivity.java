/*
 * Shows a streaming screen: a horizontal row of provider buttons above a broadcast list that
 * covers either all streaming channels or one selected channel. The selected channel id lives in
 * the Intent's "channel" extra and is also stored through
 * AbstractApplication.setCurrentStreamChannel; provider buttons, onStreamChannelClicked and
 * onChannelClicked change it and then refresh. onRefresh settles that id, syncs the provider
 * buttons and their ConstraintSet chain, picks one of two broadcast adapters, and updates the
 * empty view, titles and page tracking. A global layout listener, registered between onStart and
 * onStop, posts a scroll that brings the selected provider button into view.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.ViewCompat;

import de.evlator.gong.ads.AdsFactory;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.CurrentChannelGroupRecyclerAdapter;
import de.evlator.klack.model.StreamChannelListRecyclerAdapter;
import de.evlator.klack.model.TimeStreamingRecyclerAdapter;
import de.evlator.klack.model.listing.StreamingChannelRecyclerAdapter;
import de.evlator.klack.model.listing.StreamingChannelsRecyclerAdapter;


import evlator.klack.phone.R;

/**
 * Implements the stream-channel click callback so that a selection made in a channel list leads to
 * the same update as a provider button.
 */
public class StreamingListingActivity extends AbstractBroadcastListingActivity implements StreamChannelListRecyclerAdapter.Companion.IOnStreamChannelClickedListener {

    /**
     * True only while a refresh started by switching the channel is running; onRefresh reads it to
     * refresh the shared ads context when it reuses the same broadcast adapter.
     */
    private boolean aTmpClearAds;
    /**
     * Holds one child per streaming channel, in the same order as
     * AbstractSession.getStreamingChannels(), so a child's index is also its channel's index. It
     * stays null when the layout's container is not a ConstraintLayout, which turns off the
     * buttons and scrolling.
     */
    private ConstraintLayout aChannelContainer;
    /**
     * May start as a ViewStub and is replaced by the inflated view the first time the empty state
     * is shown.
     */
    private View aViewEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNavigationItemSelected(SCREEN_TYPE_STREAMING, true, false);

        setupLayout(R.layout.navigation_top_filter, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is added only while the screen is started and removed in onStop, so layout
        // passes of a stopped screen never trigger scrolling.
        if (aChannelContainer != null) {
            aChannelContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onStop() {
        if (aChannelContainer != null) {
            aChannelContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onStop();
    }

    /**
     * Runs after each layout pass of the container and acts only once it has a nonzero size,
     * because scrolling needs measured child positions.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if ((aChannelContainer.getWidth() > 0) && (aChannelContainer.getHeight() > 0)) {
                // scroll once the current layout pass has finished
                aChannelContainer.post(StreamingListingActivity.this::scrollToCurrentStreamingProvider);
            }
        }
    };

    @Override
    protected void setupLayout() {
        // The findViewById calls below rely on fragment_streaming having been set as the main
        // frame.
        setMainFrame(R.layout.fragment_streaming);

        super.setupLayout();

        aViewEmpty = findViewById(R.id.subframe_no_result);

        final View aChannelContainerCandidate = findViewById(R.id.streaming_provider_container);
        // instanceof is false for null, so a missing view also leaves aChannelContainer null.
        if (aChannelContainerCandidate instanceof ConstraintLayout) {
            aChannelContainer = (ConstraintLayout) aChannelContainerCandidate;
        }

        // A long click remembers the broadcast and a short click opens its detail screen.
        setOnBroadcastClickListener(new OnBroadcastClickListener() {
            @Override
            public boolean onBroadcastLongClicked(long uBroadcastId, BroadcastDataNG uContainer, View uView) {
                // Returning false when the broadcast id is unknown reports the long click as
                // unhandled.
                final BroadcastNG aBroadcast = BroadcastFactoryNG.findBroadcastFast(uBroadcastId);
                if (aBroadcast != null) {
                    onBroadcastRemember(aBroadcast);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onBroadcastClicked(long uBroadcastId, BroadcastDataNG uContainer, View uView) {
                final BroadcastNG aBroadcast = BroadcastFactoryNG.findBroadcastFast(uBroadcastId);
                final Channel aChannel = (aBroadcast != null) ? AbstractSession.getChannelById(aBroadcast.channelId) : null;

                // An unknown broadcast or channel still opens the detail screen, with channel id 0
                // and the streaming flag false.
                final ShortBroadcastInfo aBroadcastInfo = ShortBroadcastInfo.buildFrom(uBroadcastId, (aChannel != null) ? aChannel.mId : 0, (aChannel != null) && aChannel.isStreaming);
                ProgramDetailActivity.startActivity(StreamingListingActivity.this, aBroadcastInfo, uContainer, true);
                return true;
            }
        });

        // Both adapters are created after super.setupLayout(), so these streaming types are the
        // ones that onRefresh later sets up.
        aChannelGroupsAdapter = new CurrentChannelGroupRecyclerAdapter();
        aTimeAdapter = new TimeStreamingRecyclerAdapter();
    }

    @Override
    public void onRefresh() {
        final Intent intent = getIntent();
        int aCurrentChannelId = intent.getIntExtra("channel", 0);

        // check if channel is valid
        final Channel[] aAllStreamChannels = AbstractSession.getStreamingChannels();

        // filter invalid channel
        if (getIntent().getBooleanExtra("first_open", false)) {
            // Removing the flag means the checks and fallbacks below run only on the first
            // refresh; later refreshes take the channel extra as it stands.
            getIntent().removeExtra("first_open");

            // Example: extra 7 with streaming channels 3 and 7 is found and the stored id is never
            // read; with extra 5 the stored id is loaded and checked by the next loop.
            boolean aIsContained = false;
            if (aCurrentChannelId != 0) {
                for (Channel c : aAllStreamChannels) {
                    if ((c != null) && (c.mId == aCurrentChannelId)) {
                        aIsContained = true;
                        break;
                    }
                }
            }

            if (!aIsContained) {
                // look for stored channel id if the given one is missing or invalid
                aCurrentChannelId = AbstractApplication.getCurrentStreamChannel(this);
            }

            // The second loop checks whichever id is now held; if the first check already matched,
            // aIsContained is still true and the id is kept.
            if (aCurrentChannelId != 0) {
                for (Channel c : aAllStreamChannels) {
                    if ((c != null) && (c.mId == aCurrentChannelId)) {
                        aIsContained = true;
                        break;
                    }
                }

                if (!aIsContained) {
                    aCurrentChannelId = 0;
                }
            }

            // With no valid id, the first channel whose name contains a fixed provider string is
            // taken, else the first non-null channel; with no streaming channels the id stays 0,
            // which selects the all-providers view.
            if ((aCurrentChannelId == 0) && (aAllStreamChannels.length > 0)) {
                // look for netflix
                for (Channel c : aAllStreamChannels) {
                    if (!TextUtils.isEmpty(c.getName()) && c.getName().contains("Netflix")) {
                        aCurrentChannelId = c.mId;
                        break;
                    }
                }

                if (aCurrentChannelId == 0) {
                    // use first
                    for (Channel c : aAllStreamChannels) {
                        if (c != null) {
                            aCurrentChannelId = c.mId;
                            break;
                        }
                    }
                }
            }
        }

        // Writing the settled id back lets the click handlers, scrolling and tracking read the
        // same value from the extra.
        if (aCurrentChannelId != 0) {
            getIntent().putExtra("channel", aCurrentChannelId);
        }

        // save current channel id
        AbstractApplication.setCurrentStreamChannel(this, aCurrentChannelId);

        super.onRefresh();

        if (aChannelGroupsAdapter != null) {
            // When isCurrentUserChannelGroups_() is false, the first streaming group among all
            // groups is selected; otherwise the adapter's selection is left as it is.
            if (!AbstractSession.isCurrentUserChannelGroups_()) {
                final ChannelGroup[] aAllGroups = AbstractSession.getInstance().getCurrentAllChannelGroups();
                if ((aAllGroups != null) && (aAllGroups.length > 0)) {
                    for (ChannelGroup g : aAllGroups) {
                        if ((g != null) && g.isStreaming) {
                            aChannelGroupsAdapter.setSelectedChannelGroup(g.getId());
                            break;
                        }
                    }
                }
            }
        }

        if (aTimeAdapter != null) {
            // empty time selection
            aTimeAdapter.setSelectedTime(null);
        }

        // Buttons are synced by index with the channel array: existing children are reused,
        // missing ones are inflated and appended, extra ones are removed.
        if (aChannelContainer != null) {
            // update button state
            boolean aAddedOrRemoved = false;

            int aCurrent = aChannelContainer.getChildCount();
            int aIterate = 0;
            for (; aIterate < aAllStreamChannels.length; ++aIterate) {
                final View aPart;
                // aCurrent follows the child count, so a child is inflated only when the index
                // reaches it; e.g. 3 children and 5 channels inflate children at indexes 3 and 4.
                if (aIterate == aCurrent) {
                    aPart = getLayoutInflater().inflate(R.layout.item_streaming_provider, aChannelContainer, false);
                    // Each button needs its own id because the ConstraintSet below connects views
                    // by id.
                    aPart.setId(ViewCompat.generateViewId());

                    aChannelContainer.addView(aPart, -1, aPart.getLayoutParams());
                    // The channel is looked up by the button's index at click time, not captured
                    // here, so the handler follows the current list as long as children and
                    // channels stay in step.
                    aPart.setOnClickListener(v -> {
                        final ViewGroup aParent = (ViewGroup) v.getParent();
                        if (aParent != null) {
                            final int idx = aParent.indexOfChild(v);

                            final Channel[] aAllStreamChannels1 = AbstractSession.getStreamingChannels();
                            // The bounds check covers a channel list that has become shorter since
                            // the buttons were built.
                            if ((idx >= 0) && (idx < aAllStreamChannels1.length)) {
                                final int aNextChannelId = aAllStreamChannels1[idx].getId();
                                if (getIntent().getIntExtra("channel", 0) != aNextChannelId) {
                                    getIntent().putExtra("channel", aNextChannelId);
                                    AbstractApplication.setCurrentStreamChannel(this, aNextChannelId);
                                    // The flag brackets the refresh so onRefresh treats it as a
                                    // channel switch.
                                    aTmpClearAds = true;
                                    doRefresh();
                                    aTmpClearAds = false;
                                }
                            }
                        }
                    });

                    ++aCurrent;
                    aAddedOrRemoved = true;
                } else {
                    aPart = aChannelContainer.getChildAt(aIterate);
                }

                if (aPart instanceof TextView) {
                    String aStreamingProviderName = aAllStreamChannels[aIterate].getNameClean();
                    if (TextUtils.isEmpty(aStreamingProviderName)) {
                        // Text is set only when it differs, which skips a setText call when
                        // nothing changed.
                        if (!TextUtils.isEmpty(((TextView) aPart).getText())) {
                            ((TextView) aPart).setText(null);
                        }
                    } else {
                        if (!TextUtils.equals(aStreamingProviderName, ((TextView) aPart).getText())) {
                            ((TextView) aPart).setText(aStreamingProviderName);
                        }
                    }
                }

                // Only buttons whose channel id matches the current id are selected; with id 0,
                // none are.
                aPart.setSelected(aAllStreamChannels[aIterate].getId() == aCurrentChannelId);
            }

            // After the loop aIterate equals the channel count; e.g. 6 children and 4 channels
            // remove 2 children starting at index 4.
            if (aIterate < aCurrent) {
                aChannelContainer.removeViews(aIterate, aCurrent - aIterate);
                aCurrent = aIterate;
                aAddedOrRemoved = true;
            }

            // Constraints are rebuilt only after children were added or removed: each child is
            // linked on the left to its predecessor or the parent and on the right to its
            // successor or the parent.
            if (aAddedOrRemoved) {
                final ConstraintSet aSet = new ConstraintSet();
                aSet.clone(aChannelContainer);

                for (int i = 0; i < aCurrent; ++i) {
                    final View aPrev = (i > 0) ? aChannelContainer.getChildAt(i - 1) : null;
                    final View aPart = aChannelContainer.getChildAt(i);
                    final View aNext = (i + 1 < aCurrent) ? aChannelContainer.getChildAt(i + 1) : null;

                    if (aPrev == null) {
                        aSet.connect(aPart.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                    } else {
                        // Links are set in both directions between neighbours, which
                        // ConstraintLayout needs in order to treat the buttons as a horizontal
                        // chain.
                        aSet.connect(aPrev.getId(), ConstraintSet.RIGHT, aPart.getId(), ConstraintSet.LEFT);
                        aSet.connect(aPart.getId(), ConstraintSet.LEFT, aPrev.getId(), ConstraintSet.RIGHT);
                    }

                    if (aNext == null) {
                        aSet.connect(aPart.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                    } else {
                        aSet.connect(aPart.getId(), ConstraintSet.RIGHT, aNext.getId(), ConstraintSet.LEFT);
                        aSet.connect(aNext.getId(), ConstraintSet.LEFT, aPart.getId(), ConstraintSet.RIGHT);
                    }
                }

                aChannelContainer.setConstraintSet(aSet);
            }
        }
        // Also called directly, because the layout listener fires only on a layout pass; it does
        // nothing until the child count matches the channel count.
        scrollToCurrentStreamingProvider();

        // init broadcast recycler
        AbstractBroadcastRecyclerAdapter aDataAdapter = getBroadcastAdapter();

        // Id 0 shows the all-providers adapter fed with every streaming channel, a nonzero id
        // shows the single-channel adapter; an existing adapter of the right type is reused so
        // that only its data changes.
        if (aCurrentChannelId == 0) {
            // setup adapter
            final StreamingChannelsRecyclerAdapter aAdapter;
            if (aDataAdapter instanceof StreamingChannelsRecyclerAdapter) {
                aAdapter = (StreamingChannelsRecyclerAdapter) aDataAdapter;
            } else {
                aAdapter = new StreamingChannelsRecyclerAdapter();
            }
            // update dataset
            aAdapter.setData(Channel.unmapItems(AbstractSession.getStreamingChannels()));

            aDataAdapter = aAdapter;
        } else {
            // setup adapter
            final StreamingChannelRecyclerAdapter aAdapter;
            if (aDataAdapter instanceof StreamingChannelRecyclerAdapter) {
                aAdapter = (StreamingChannelRecyclerAdapter) aDataAdapter;
            } else {
                aAdapter = new StreamingChannelRecyclerAdapter();
            }
            // update dataset
            aAdapter.setData(aCurrentChannelId);

            aDataAdapter = aAdapter;
        }

        // setup callbacks
        if (getBroadcastAdapter() != aDataAdapter) {
            if (getBroadcastAdapter() != null) {
                getBroadcastAdapter().setOnEmptyListener(null);
                getBroadcastAdapter().setOnErrorListener(null);
            }

            if (aDataAdapter != null) {
                aDataAdapter.setOnEmptyListener(this::setEmpty);
            }
        } else if (aTmpClearAds) {
            AdsFactory.refreshSharedContext(this);
        }

        // update adapter
        setBroadcastAdapter(aDataAdapter);

        // and empty state
        setEmpty((aDataAdapter == null) || aDataAdapter.isEmpty());

        setPrimaryTitle("Streaming");
        final Channel aChannel = AbstractSession.getChannelById(aCurrentChannelId);
        // The fallback secondary title is used for id 0 and for ids with no known channel.
        setSecondaryTitle((aChannel != null) ? formatSecondaryTitle(aChannel.getName(), aChannel.label) : "Alle Anbieter");

        // track tabs
        onTrackRasters();
    }

    /**
     * Shows or hides the empty view, inflating it from a ViewStub on first show. The message is
     * chosen by priority: a valid genre extra, then a valid channel extra, then a current channel
     * group, else a generic text.
     */
    private void setEmpty(boolean uShow) {
        if (aViewEmpty != null) {
            boolean aNeedsLayout = false;

            if (uShow) {
                // check if stub
                if (aViewEmpty instanceof ViewStub) {
                    // Layout params are carried over, and the field now points to the inflated
                    // view, so later calls skip inflation.
                    final ViewGroup.LayoutParams l = aViewEmpty.getLayoutParams();
                    aViewEmpty = ((ViewStub) aViewEmpty).inflate();
                    aViewEmpty.setLayoutParams(l);
                }

                // A layout is requested only when the visibility or the text actually changes.
                aNeedsLayout = aViewEmpty.getVisibility() != View.VISIBLE;
                aViewEmpty.setVisibility(View.VISIBLE);

                if (aViewEmpty instanceof TextView) {
                    // update text
                    final Intent intent = getIntent();

                    String aText;

                    if (intent.hasExtra("genre") && (AbstractSession.getGenreById(intent.getIntExtra("genre", -1)) != null)) {
                        aText = "Für das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden.";
                    } else {
                        aText = null;
                    }

                    if (aText == null) {
                        if (intent.hasExtra("channel") && (AbstractSession.getChannelById(intent.getIntExtra("channel", 0)) != null)) {
                            aText = "Für den Sender wurden keine passenden Sendungen gefunden.";
                        }
                    }

                    if (aText == null) {
                        // check last selected channel group
                        if (getCurrentChannelGroup() != null) {
                            aText = "Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden.";
                        }
                    }

                    if (aText == null) {
                        aText = "Es wurden keine passenden Sendungen gefunden.";
                    }

                    if (!TextUtils.equals(((TextView) aViewEmpty).getText(), aText)) {
                        ((TextView) aViewEmpty).setText(aText);

                        aNeedsLayout = true;
                    }
                }
            } else {
                aNeedsLayout = aViewEmpty.getVisibility() != View.GONE;
                aViewEmpty.setVisibility(View.GONE);
            }

            if (aNeedsLayout) {
                // The request is posted to the view's message queue rather than made inside this
                // call.
                aViewEmpty.post(aViewEmpty::requestLayout);
            }
        }
    }

    @Override
    public void onTimeSelected(long uTimeStamp, boolean uNow, boolean uManualChoice) {
        // A time choice leaves this screen for the first entry of sActivityClasses instead of
        // filtering the list here.
        final Intent intent = new Intent(this, sActivityClasses[0]);

        // Milliseconds become seconds rounded down to a whole minute: 125500 ms gives 125 s, minus
        // 5 gives 120.
        int aTime = (int) (uTimeStamp / 1000L);
        aTime -= aTime % 60;

        intent.putExtra("time", aTime);
        // The hint is stored as an enum ordinal and tells whether the user picked the time by
        // hand.
        intent.putExtra("timeHint", uManualChoice ? Time.User.ordinal() : Time.OtherDateTime.ordinal());

        startActivity(intent);
    }

    @Override
    protected void onChannelClicked(Channel uChannel) {
        final int aCurrent = getIntent().getIntExtra("channel", 0);

        // A click on the current channel is ignored; otherwise the superclass handles it with the
        // ads flag set around the call.
        if (uChannel.getId() != aCurrent) {
            // clear ads if needed
            aTmpClearAds = true;

            super.onChannelClicked(uChannel);

            aTmpClearAds = false;
        }
    }

    /**
     * Tracks the page as "Streaming" for id 0, else "Streaming/" plus the cleaned channel name, or
     * plus the numeric id when the channel is unknown or its cleaned name is empty.
     */
    protected void onTrackRasters() {
        // check if we got channel
        final int aChannelId = getIntent().getIntExtra("channel", 0);
        if (aChannelId != 0) {
            // load channel
            final Channel aChannel = AbstractSession.getChannelById(aChannelId);
            if (aChannel != null) {
                final String aChannelName = aChannel.getNameClean();

                if (TextUtils.isEmpty(aChannelName)) {
                    trackPageView("Streaming/" + aChannelId);
                } else {
                    trackPageView("Streaming/" + aChannelName);
                }
            } else {
                trackPageView("Streaming/" + aChannelId);
            }
        } else {
            trackPageView("Streaming");
        }
    }

    @Override
    public void onStreamChannelClicked(@NonNull Channel uChannel) {
        final int aCurrent = getIntent().getIntExtra("channel", 0);
        // Same steps as a provider-button click: store the id in the intent and the application,
        // then refresh with the ads flag set.
        if (uChannel.mId != aCurrent) {
            getIntent().putExtra("channel", uChannel.mId);
            AbstractApplication.setCurrentStreamChannel(this, uChannel.mId);

            // clear ads if needed
            aTmpClearAds = true;

            // refresh lists
            doRefresh();

            aTmpClearAds = false;
        }
    }

    /**
     * Scrolls only when the container's direct parent is a HorizontalScrollView and it has more
     * than one child and exactly one child per channel, so index i refers to the same channel in
     * both.
     */
    private void scrollToCurrentStreamingProvider() {
        if ((aChannelContainer != null)
                && (aChannelContainer.getParent() instanceof HorizontalScrollView)) {
            final int aCurrentChildren = aChannelContainer.getChildCount();
            final Channel[] aAllStreamChannels = AbstractSession.getStreamingChannels();
            if ((aCurrentChildren > 1) && (aCurrentChildren == aAllStreamChannels.length)) {
                // get current selected channel
                final int aCurrentChannelId = getIntent().getIntExtra("channel", 0);

                for (int i = 0; i < aCurrentChildren; ++i) {
                    if (aAllStreamChannels[i].getId() == aCurrentChannelId) {
                        scrollToView(((HorizontalScrollView) aChannelContainer.getParent()), aChannelContainer.getChildAt(i));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Smoothly scrolls the given scroll view so that the given child view becomes visible.
     */
    private void scrollToView(@NonNull HorizontalScrollView scrollView, @NonNull View view) {
        // The hit rect gives the child's bounds in the container's coordinates; shifted by the
        // scroll offset, both edges are compared with the scroll view's left and right, and
        // nothing happens when both lie inside.
        Rect vr = new Rect();
        view.getHitRect(vr);

        // determine if we need to scroll
        int childVisibleStartX = vr.left - scrollView.getScrollX();
        int childVisibleEndX = vr.right - scrollView.getScrollX();
        if ((childVisibleStartX >= scrollView.getLeft()) && (childVisibleEndX <= scrollView.getRight())) {
            // it is already visible
            return;
        }

        // compute offset to scroll to
        Point aPoint = new Point();

        // The target x is the child's left edge summed through its parents up to the scroll view,
        // so smoothScrollTo puts the child's left edge at the start of the visible area.
        getDeepChildOffset(scrollView, view.getParent(), view, aPoint);

        scrollView.smoothScrollTo(aPoint.x, 0);
    }

    /**
     * Adds the offsets of {@code child} and its parents up to {@code mainParent} to {@code accumulatedOffset}.
     */
    private void getDeepChildOffset(@NonNull ViewGroup mainParent, final @NonNull ViewParent parent, final @NonNull View child, final @NonNull Point accumulatedOffset) {
        // Each step adds the child's offset within its parent and climbs one level until the
        // parent is mainParent; e.g. a button at left 300 in a container at left 0 gives x 300.
        // Every ancestor up to mainParent is cast to ViewGroup.
        ViewGroup parentGroup = (ViewGroup) parent;

        accumulatedOffset.x += child.getLeft();
        accumulatedOffset.y += child.getTop();

        if (parentGroup.equals(mainParent)) {
            return;
        }

        getDeepChildOffset(mainParent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    @Override
    protected int getCurrentKlackView() {
        // Returns the same screen type that onCreate passes to setNavigationItemSelected.
        return SCREEN_TYPE_STREAMING;
    }
}
