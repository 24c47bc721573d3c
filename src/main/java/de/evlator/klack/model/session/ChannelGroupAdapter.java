/*
 * Lists the session's channel groups of one kind (current, user or main), in either the all
 * variant or the normal one, and serves each group as a page holding that group's channel list.
 * The Type chosen at construction selects both the observable this adapter listens to and the
 * session getter it reads. The item array is fetched on first use and cached until the observable
 * fires.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.ui.PageAdapter;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.phone.R;

public class ChannelGroupAdapter extends AbstractItemAdapterImpl<ChannelGroup> implements PageAdapter {
	
	private ChannelGroup[] aItems;
	private Type aType;
	private boolean aAll;
	
	enum Type {
		CURRENT,
		USER,
		MAIN;
		
		/**
		 * Returns null when there is no session, leaving the adapter nothing to observe.
		 */
		DataSetObservable selectObservable(Session aSession) {
			if(null != aSession) {
				switch(this) {
					case CURRENT:
						return aSession.aCurrentChannelGroupsObservable;
					case USER:
						return aSession.aUserChannelGroupsObservable;
					case MAIN:
						return aSession.aMainChannelGroupsObservable;
				}
			}
			
			return null;
		}

	}

	public ChannelGroupAdapter(Session aSession, Type aType, boolean aAll) {
		super(aSession, aType.selectObservable(aSession));
		this.aType = aType;
		this.aAll = aAll;
	}

	@Override
	protected ChannelGroup[] getItems() {
		// The cache is rebuilt only after observedChanged has cleared it.
		if(null==aItems) {
			if (aAll) {
				switch(aType) {
					case CURRENT:
						aItems = aSession.getCurrentAllChannelGroups();
						break;
					case USER:
						aItems = aSession.getUserAllChannelGroups();
						break;
					case MAIN:
						aItems = aSession.getMainAllChannelGroups();
						break;
				}
			} else {
				switch(aType) {
					case CURRENT:
						aItems = aSession.getCurrentChannelGroups();
						break;
					case USER:
						aItems = aSession.getUserChannelGroups();
						break;
					case MAIN:
						aItems = aSession.getMainChannelGroups();
						break;
			}
			}
		}
		
		return aItems;
	}
	
	@Override
	public long getItemId(int aPosition) {
		ChannelGroup[] myItems = getItems();
		// A position outside the cached array throws ArrayIndexOutOfBoundsException.
		return myItems[aPosition].getId();
	}

	@Override
	public int getItemPosition(ChannelGroup aChannelGroup) {
		return ChannelGroup.findItemPosition(aChannelGroup, getItems());
	}
	
	@Override
	public int getItemPosition(long aId) {
		return ChannelGroup.findItemPosition((int)aId, getItems());
	}

	@Override
	protected void observedChanged() {
		super.observedChanged();
		
		// Dropping the cache makes the next getItems read the session again.
		aItems = null;
	}
	
	// PageAdapter
	
	@Override
	public View getPageView(int aNewPosition, View aOldView, ViewGroup aParent) {
		if(null == aOldView) {
			aOldView = View.inflate(aParent.getContext(), R.layout.pageview_channels, null);
		}
		
		AdapterView myListView = ViewUtil.findViewByClass(aOldView, AdapterView.class);
		if(null != myListView) {
			ChannelGroup channelGroup = getItem(aNewPosition);
			// The channel list comes from the Session singleton, keyed by the group id, not from
			// this adapter's own session field.
			ChannelGroupChannelAdapter channelAdapter = Session.getInstance().getCurrentChannelGroupChannelAdapter(channelGroup.getId());
			// Swapping and scrolling only when the page shows a different group keeps the scroll
			// position of a page rebound to the same group. A new group starts at the top.
			if(myListView.getAdapter() != channelAdapter) {
				ViewUtil.scrollToBegin(aOldView);
				myListView.setAdapter(channelAdapter);
			}
		}
		
		return aOldView;
	}
	
}
