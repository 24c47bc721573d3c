/*
 * Shows the channel groups as pages in a pager with a row of dots marking the current page.
 * Selecting a page switches the channel group, and tapping a channel opens it. onRefresh syncs
 * pager and dots to the current group, sets the title, shows the left and right arrows only when
 * the current channel-group adapter has more than one entry, and tracks the page view.
 */
package de.evlator.klack.app;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.CurrentChannelGroupRecyclerAdapter;
import de.evlator.klack.model.CurrentChannelGroupsViewPagerAdapter;
import de.evlator.klack.model.DotAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.ViewPagerV;

import evlator.klack.phone.R;

public class ChannelsActivity extends AbstractActivity {

    /**
     * Typed as AdapterView; the arrow handlers only act when it is a ViewPagerV.
     */
    private AdapterView<Adapter> aAdapterView;
    private AdapterView<Adapter> aDotAdapterView;
    private DotAdapter aDotAdapter;

    /**
     * Marks the channels item in the navigation, inflates the channels layouts, finds the pager
     * inside the main frame and the dot row inside the top navigation, and sets their adapters.
     * Views that are missing or not AdapterViews are left unset and skipped later.
     */
    protected void setupLayout() {
        setNavigationItemSelected(SCREEN_TYPE_CHANNELS, true, true);

        // layout setzen
        setupLayout(R.layout.navigation_top_channels, R.layout.mainframe_channels);
        setBackButtonVisible(true);

        // adapterview für die sendergruppen holen
        View aAdapterView = this.findViewById(de.gong.base.R.id.mainframe);
        if (aAdapterView != null) {
            aAdapterView = aAdapterView.findViewById(R.id.viewPager);
        }
        if (aAdapterView instanceof AdapterView) {
            this.aAdapterView = (AdapterView) aAdapterView;

            // listener setzen
            this.aAdapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(final AdapterView<?> theParent, final View theView, final int thePosition, final long theId) {
                    // The item id at the position is used as the channel-group id.
                    onChannelGroupSelected((int) theParent.getItemIdAtPosition(thePosition));
                }

                public void onNothingSelected(final AdapterView<?> theParent) {
                }

            });

            // adapter setzen
            final CurrentChannelGroupsViewPagerAdapter aAdapter = new CurrentChannelGroupsViewPagerAdapter();
            aAdapter.setChannelClickListener(theChannelId -> {
                final Channel aChannel;
                // A channel id of 0, or an id with no known channel, is ignored.
                if ((theChannelId != 0) && ((aChannel = AbstractSession.getChannelById(theChannelId)) != null)) {
                    onChannelClicked(aChannel);
                }
            });
            this.aAdapterView.setAdapter(aAdapter);
        }

        // punkte holen
        View aAdapterDotView = this.findViewById(R.id.nav_top);
        if (aAdapterDotView != null) {
            aAdapterDotView = aAdapterDotView.findViewById(R.id.highlight_dotty);
            if (aAdapterDotView instanceof AdapterView) {
                this.aDotAdapterView = (AdapterView) aAdapterDotView;

                // adapter setzen
                this.aDotAdapterView.setAdapter(aDotAdapter = new DotAdapter());
            }
        }

        // channelgroup
        aChannelGroupsAdapter = new CurrentChannelGroupRecyclerAdapter();

    }

    public void onRefresh() {
        super.onRefresh();

        // session holen
        final Session aSession = Session.getInstance();

        // position dieses eintrags suchen
        final ChannelGroup aChannelGroup = getCurrentChannelGroup();
        // The position within the all-groups adapter is used for both the pager and the dot row.
        int aPosition = aSession.getCurrentAllChannelGroupAdapter().getItemPosition(aChannelGroup);

        // auswahl setzen
        if (aAdapterView != null) {
            aAdapterView.setSelection(aPosition);
        }
        if (aDotAdapter != null) {
            // One dot per channel group in the current set of all groups.
            aDotAdapter.setCount(AbstractSession.getInstance().getCurrentAllChannelGroups().length);
        }
        if (aDotAdapterView != null) {
            aDotAdapterView.setSelection(aPosition);
        }

        //update title
        setPrimaryTitle(aChannelGroup == null ? null : aChannelGroup.getNameClean());

        // umschaltoption einblenden?
        if (aSession.getCurrentChannelGroupAdapter().getCount() > 1) {
            final View aNavLeft = this.findViewById(R.id.navigation_details_left);
            if (aNavLeft != null) {
                aNavLeft.setVisibility(View.VISIBLE);
            }
            final View aNavRight = this.findViewById(R.id.navigation_details_right);
            if (aNavRight != null) {
                aNavRight.setVisibility(View.VISIBLE);
            }
        } else {
            final View aNavLeft = this.findViewById(R.id.navigation_details_left);
            if (aNavLeft != null) {
                aNavLeft.setVisibility(View.GONE);
            }
            final View aNavRight = this.findViewById(R.id.navigation_details_right);
            if (aNavRight != null) {
                aNavRight.setVisibility(View.GONE);
            }
        }

        // das tracken wir auch noch
        if (aChannelGroup != null) {
            // The tracking path uses the group id, or plain "Sender" when there is no current
            // group.
            trackPageView("Sender/" + aChannelGroup.getId(), null);
        } else {
            trackPageView("Sender", null);
        }

    }

    public void onNavigateLeft(final View theView) {
        // Does nothing when the pager is not a ViewPagerV; onNavigateRight works the same way.
        if (aAdapterView instanceof ViewPagerV) {
            ((ViewPagerV) aAdapterView).scrollToPrevious();
        }
    }

    public void onNavigateRight(final View theView) {
        if (aAdapterView instanceof ViewPagerV) {
            ((ViewPagerV) aAdapterView).scrollToNext();
        }
    }

    protected int getCurrentKlackView() {
        return SCREEN_TYPE_CHANNELS;
    }

}
