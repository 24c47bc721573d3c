/*
 * Shows the user's remembered broadcasts as a list, shows an empty-state view while the list has
 * no entries, and opens a broadcast's details when the activity is started with an alarm intent.
 * onCreate builds the layout and then passes its own starting intent through onNewIntent, which
 * skips the details when the session, the app data or the app must first be refreshed or
 * restarted. The click listener set in setupLayout turns a broadcast id into a broadcast and a
 * channel through several fallbacks, then starts ProgramDetailActivity. A long click hands the
 * broadcast to onBroadcastRemember. onRefresh creates the RememberRecyclerAdapter once; broadcasts
 * it reports as missing open a dialog once per activity instance, and onDismiss makes the adapter
 * refresh.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import de.evlator.epg.model.IOnMissingBroadcastsListener;
import de.evlator.epg.model.OnEmptyListener;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractDialogFragment;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.listing.RememberRecyclerAdapter;

import evlator.klack.phone.R;

public class TVPlanerListingActivity extends AbstractBroadcastListingActivity implements AbstractDialogFragment.OnDismissListener {

    /**
     * Empty-state view. Once the ViewStub is inflated, this field holds the inflated view instead,
     * so later calls only toggle its visibility.
     */
    private View aViewEmpty;

    /**
     * Set after the missing-broadcasts dialog has been shown, so further reports from the adapter
     * do not open it again unless forced; it is not written to the saved state.
     */
    private boolean aTmpMissingBroadcastsShown = false;

    @Override
    protected int getCurrentKlackView() {
        return SCREEN_TYPE_TVPLANER;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.navigation_top_simple, 0);

        setNavigationItemSelected(SCREEN_TYPE_TVPLANER, true, true);
        setPrimaryTitle("Meine Sendungen");
        setBackButtonVisible(true);

        // The launch intent goes through the same path as later intents, so an alarm that starts
        // the activity also opens its details.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            // -1 marks an absent extra. Only the id decides whether details open; the time is
            // passed on as it is, -1 included.
            final long startBroadcastId = intent.getLongExtra("alarmBroadcastId", -1);
            final int startBroadcastTime = intent.getIntExtra("alarmBroadcastTime", -1);
            if (startBroadcastId != -1) {
                final AbstractApplication app = (AbstractApplication) getApplication();
                final boolean needRestart = getSessionHandler().isSessionRefreshRequired() || getSessionHandler().isAppDataRefreshRequired() || app.needsRestart();
                if (needRestart) {
                    // muss neu initialisiert werden; Details werden hier nicht geöffnet
                    intent.setData(null);
                    // The intent is stored even on this early return, so getIntent() reflects the
                    // cleared data.
                    setIntent(intent);
                    return;
                }

                // Removing the id means the same intent, handed in again, does not open the
                // details a second time.
                intent.removeExtra("alarmBroadcastId");

                // The user-agent string is built by filling the format resource with the TV-planer
                // URI resource.
                onShowDetails(startBroadcastId, startBroadcastTime, getString(de.gong.base.R.string.user_agent_url_format, getString(de.gong.base.R.string.user_agent_uri_tvplaner)));
            }
        }

        setIntent(intent);
    }

    @Override
    protected void setupLayout() {
        setMainFrame(R.layout.fragment_tvplaner);

        super.setupLayout();

        // Looked up only after super.setupLayout() has built the main frame set just above.
        aViewEmpty = findViewById(R.id.subframe_remember_empty);

        setOnBroadcastClickListener(new OnBroadcastClickListener() {
            @Override
            public boolean onBroadcastClicked(final long broadcastId, BroadcastDataNG data, final View view) {
                if(data == null) {
                    // Without caller data, the search falls back to the remembered broadcasts.
                    data = BroadcastDataNG.obtainRememberBroadcasts();
                }

                BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(broadcastId);
                if (broadcast == null) {
                    try {
                        for (int i = 0; i < data.rows.length; i++) {
                            BroadcastChannelNG channel = data.rows[i];
                            if(channel == null || channel.broadcasts == null || channel.broadcasts.length <= 0) continue;
                            for (int j = 0; j < channel.broadcasts.length; j++) {
                                if(channel.broadcasts[j] == null ) continue;
                                if (channel.broadcasts[j].id == broadcastId) {
                                    broadcast = channel.broadcasts[j];
                                    break;
                                }
                            }
                            if (broadcast != null) break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                Channel channel = null;
                if (broadcast != null)
                    channel = AbstractSession.getChannelById(broadcast.channelId);
                else {
                    // Without a broadcast, the parallel arrays broadcastIds and inChannelIds give
                    // the channel: the index of the matching id selects its channel id. 0 means no
                    // match and leaves channel null.
                    try {
                        int ch = 0;
                        for(int i=0; i<data.broadcastIds.length; i++) {
                            if(data.broadcastIds[i] == broadcastId) {
                                ch = data.inChannelIds[i];
                                break;
                            }
                        }
                        if(ch != 0)
                            channel = AbstractSession.getChannelById(ch);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // With no channel found, the info carries channel id 0 and is marked not
                // streaming.
                ShortBroadcastInfo info = ShortBroadcastInfo.buildFrom(broadcastId, channel == null ? 0 : channel.mId, channel != null && channel.isStreaming);

                if(broadcast != null && broadcast.isStreamPlaceHolder()) return true; // Stream-Platzhalter: keine Detailseite öffnen
                ProgramDetailActivity.startActivity(TVPlanerListingActivity.this, info, data, true);
                return true;
            }

            @Override
            public boolean onBroadcastLongClicked(final long broadcastId, BroadcastDataNG data, final View view) {
                final BroadcastNG broadcast = BroadcastFactoryNG.findBroadcastFast(broadcastId);
                if (broadcast != null) {
                    onBroadcastRemember(broadcast);
                }
                else {
                    // When the broadcast is not in the cache, only streaming watch items are
                    // remembered. Any other case returns false, so the long click counts as
                    // unhandled.
                    final WatchItemNG watchItem = WatchItemManager.getItem(broadcastId);
                    if (watchItem != null && watchItem.isStreaming()) {
                        ShortBroadcastInfo info = ShortBroadcastInfo.buildFrom(watchItem.getId(), watchItem.getChannelId(), watchItem.isStreaming());
                        if(info != null) {
                            onBroadcastRemember(info);
                        }
                        return true;
                    }
                    else return false;
                }

                return true;

            }
        });
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        AbstractBroadcastRecyclerAdapter adapter = getBroadcastAdapter();
        // The adapter is built and given its listeners only once; later refreshes reuse it.
        if (!(adapter instanceof RememberRecyclerAdapter)) {
            adapter = new RememberRecyclerAdapter();
            adapter.setOnEmptyListener(new OnEmptyListener() {

                @Override
                public void onEmptyChanged(boolean bEmpty) {
                    setEmpty(bEmpty);
                }

            });

            ((RememberRecyclerAdapter) adapter).setOnMissingBroadcastsListener(new IOnMissingBroadcastsListener() {

                @Override
                public void onMissingBroadcasts(ShortBroadcastInfo[] aBroadcastIds) {
                    handleMissingBroadcasts(aBroadcastIds, false);
                }

            });
        }

        setBroadcastAdapter(adapter);
        // Sets the empty view from the adapter's current state right away, rather than waiting for
        // the listener.
        setEmpty(adapter.isEmpty());

        onTrackRasters();
    }

    private void setEmpty(boolean bEmpty) {
        if (aViewEmpty != null) {
            if (bEmpty) {
                // Inflating a ViewStub replaces it in the layout. The stub's layout params are
                // copied to the new view, and the field now points to that view, so inflation
                // happens only once.
                if (aViewEmpty instanceof ViewStub) {
                    final ViewGroup.LayoutParams aLayoutParams = aViewEmpty.getLayoutParams();
                    aViewEmpty = ((ViewStub) aViewEmpty).inflate();
                    aViewEmpty.setLayoutParams(aLayoutParams);
                }
                aViewEmpty.setVisibility(View.VISIBLE);
            }
            else aViewEmpty.setVisibility(View.GONE);
        }
    }

    private void handleMissingBroadcasts(final ShortBroadcastInfo[] aBroadcastIds, final boolean bForceMessage) {
        // bForceMessage bypasses the once-only flag; the adapter callback always passes false.
        if (bForceMessage || !aTmpMissingBroadcastsShown) {
            aTmpMissingBroadcastsShown = true;
            MissingBroadcastsDialogFragment.Companion.newInstance(aBroadcastIds, false).show(getSupportFragmentManager(), MissingBroadcastsDialogFragment.TAG);
        }
    }

    @Override
    public void onDismiss(AbstractDialogFragment dialogFragment) {
        // The missing-broadcasts dialog may have removed watch items: the list follows at once.
        if (getBroadcastAdapter() != null) {
            getBroadcastAdapter().triggerRefresh();
        }
    }

    /*
     * Tracking
     */

    protected void onTrackRasters() {
        trackPageView("TVPlaner/", null);
    }

}
