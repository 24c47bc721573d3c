/*
 * Shows the results of a search whose parameters come from intent extras set by the search form.
 * onRefresh builds a SearchRecyclerAdapter once. It resolves the channel group and fixes a search
 * time, rounded down to the minute, in the intent. The empty state is updated on each refresh and
 * by the adapter's empty callback. Clicking a result opens its program detail, and a long click
 * opens the remember flow.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.evlator.epg.model.OnEmptyListener;
import de.evlator.epg.model.listing.AbstractBroadcastRecyclerAdapter;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.klack.model.listing.SearchRecyclerAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

public class SearchResultListingActivity extends AbstractBroadcastListingActivity {

	/**
	 * Taken from the layout in setupLayout; when the view is missing it stays null and setEmpty
	 * does nothing.
	 */
	private View aViewEmpty;

	@Override
	protected void onCreate(final Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setupLayout(R.layout.navigation_top_search_result, 0);

		setNavigationItemSelected(SCREEN_TYPE_SEARCH, true, true);
		setPrimaryTitle(R.string.searchResultHeader);

		final View aButtonReset = findViewById(R.id.searchReset);
		if (aButtonReset != null) {
			aButtonReset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View aView) {
					// All search extras are removed from the new intent before it is started.
					final Intent aSearchIntent = createIntent(aView.getContext(), sActivityClasses[5]);
					aSearchIntent.removeExtra("searchTitle");
					aSearchIntent.removeExtra("searchDescription");
					aSearchIntent.removeExtra("searchActor");
					aSearchIntent.removeExtra("searchChannelGroup");
					aSearchIntent.removeExtra("searchUser");

					startActivity(aSearchIntent);
				}
			});
		}

	}

	@Override
	protected void setupLayout() {
		// The main frame is set before the superclass builds the layout, so the empty view can be
		// found right after.
		setMainFrame(R.layout.fragment_search_result);
		super.setupLayout();

		aViewEmpty = findViewById(R.id.subframe_no_result);

		setOnBroadcastClickListener(new OnBroadcastClickListener() {

			@Override
			public boolean onBroadcastLongClicked(final long aBroadcastId, final BroadcastDataNG aBroadcastData, final View aView) {
				// A long click is consumed only when the broadcast is in the cache; otherwise
				// false passes the event on.
				final BroadcastNG item = BroadcastFactoryNG.findBroadcastFast(aBroadcastId);
				if (item != null) {
					onBroadcastRemember(item);
					return true;
				}
				return false;
			}

			@Override
			public boolean onBroadcastClicked(final long aBroadcastId, final BroadcastDataNG aBroadcastData, final View aView) {
				final BroadcastNG item = BroadcastFactoryNG.findBroadcastFast(aBroadcastId);
				// When the broadcast or its channel is unknown, the detail opens with channel 0
				// and is not treated as a stream.
				final Channel aChannel = item != null ? AbstractSession.getChannelById(item.channelId) : null;

				ProgramDetailActivity.startActivity(SearchResultListingActivity.this,
						ShortBroadcastInfo.buildFrom(
								aBroadcastId,
								aChannel != null ? aChannel.mId : 0,
								aChannel != null && aChannel.isStreaming
						),
						aBroadcastData,
						true
				);
				return true;
			}

		});

	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		final Session aCurrentSession = Session.getInstance();

		final Intent aSearchIntent = getIntent();

		// When "searchAll" is present, its string replaces the three separate fields, which are
		// then passed as null.
		final String aSearchAll = aSearchIntent.hasExtra("searchAll") ? Helper.mangleSearchString(aSearchIntent.getStringExtra("searchAll"), false) : null;

		// setup list adapter
		AbstractBroadcastRecyclerAdapter aListAdapter = getBroadcastAdapter();
		// The adapter and its query are created only once, and later refreshes keep them. A
		// changed intent does not change the results.
		if (!(aListAdapter instanceof SearchRecyclerAdapter)) {

			aListAdapter = new SearchRecyclerAdapter();
			((SearchRecyclerAdapter) aListAdapter).setOnEmptyListener(new OnEmptyListener() {

				@Override
				public void onEmptyChanged(final boolean aIsEmpty) {
					setEmpty(aIsEmpty);
				}

			});

			final String aSearchTitle = aSearchAll != null || !aSearchIntent.hasExtra("searchTitle")
					? null
					: Helper.mangleSearchString(
					aSearchIntent.getStringExtra("searchTitle"), false);

			final String aSearchDescription = aSearchAll != null || !aSearchIntent.hasExtra("searchDescription")
					? null
					: Helper.mangleSearchString(
					aSearchIntent.getStringExtra("searchDescription"), false);

			final String aSearchActor = aSearchAll != null || !aSearchIntent.hasExtra("searchActor")
					? null
					: Helper.mangleSearchString(
					aSearchIntent.getStringExtra("searchActor"), false);

			final int aMainChannelGroup = aSearchIntent.getIntExtra("searchChannelGroup", 0);
			final ChannelGroup aChannelGroup;
			// User groups fall back to ALL_USER when the id is 0 or unknown; main groups fall back
			// to ALL_MAIN when the lookup returns null.
			if (aSearchIntent.getBooleanExtra("searchUser", false)) {
				if (aMainChannelGroup == 0) {
					aChannelGroup = ChannelGroup.ALL_USER;
				} else {
					final ChannelGroup aUserChannelGroup = aCurrentSession.getUserChannelGroup(aMainChannelGroup);
					aChannelGroup = aUserChannelGroup != null ? aUserChannelGroup : ChannelGroup.ALL_USER;
				}
			} else {
				final ChannelGroup aMainGroup = aCurrentSession.getMainChannelGroup(aMainChannelGroup);
				aChannelGroup = aMainGroup != null ? aMainGroup : ChannelGroup.ALL_MAIN;
			}

			// search time is rounded down to the full minute and kept in the intent
			int aTimeUsed = aSearchIntent.getIntExtra("timeUsed", -1);
			// The time is computed once and then reused. For example, a clock at 1000 s gives 1000
			// - 40 = 960.
			if (aTimeUsed == -1) {
				final int aNow = (int) (System.currentTimeMillis() / 1000);
				aTimeUsed = aNow - (aNow % 60);
				aSearchIntent.putExtra("timeUsed", aTimeUsed);
			}

			((SearchRecyclerAdapter) aListAdapter).setData(
					aTimeUsed,
					aSearchAll,
					aSearchTitle,
					aSearchDescription,
					aSearchActor,
					aChannelGroup.getChannels()
			);
		}
		setBroadcastAdapter(aListAdapter);
		// Sets the empty view from the current adapter state; after that, the adapter's callback
		// keeps it up to date.
		setEmpty(aListAdapter.isEmpty());

		// track
		trackPageView("Suchergebnis/", null);
	}

	private void setEmpty(final boolean aIsEmpty) {
		// set item empty
		if (aViewEmpty != null) {
			if (aIsEmpty) {
				if (aViewEmpty instanceof TextView) {
					// The message is written only when it differs from the current text.
					if (!TextUtils.equals(((TextView) aViewEmpty).getText(), "Es wurden keine passenden Sendungen gefunden.")) {
						((TextView) aViewEmpty).setText("Es wurden keine passenden Sendungen gefunden.");
					}
				}
				aViewEmpty.setVisibility(View.VISIBLE);
			} else {
				aViewEmpty.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected int getCurrentKlackView() {
		return SCREEN_TYPE_SEARCH;
	}

}
