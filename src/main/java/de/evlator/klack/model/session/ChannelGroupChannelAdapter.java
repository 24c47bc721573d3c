/*
 * Lists the channels of one user or main channel group, chosen at construction, with pictures
 * supplied by the image adapter base. The group and its resolved channel array are looked up
 * lazily and cached. Both caches are dropped when the group's observable fires or when observation
 * stops.
 */
package de.evlator.klack.model.session;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

public class ChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> {
	
	private ChannelGroup aChannelGroup;
	private Channel[] aChannels;
	private int aChannelGroupId;
	private boolean aIsUser;

	ChannelGroupChannelAdapter(Session aSession, int aChannelGroupId, boolean aIsUser) {
		super(aSession, aIsUser ? aSession.getUserChannelGroupObservable(aChannelGroupId)
				: aSession.getMainChannelGroupObservable(aChannelGroupId));
		this.aChannelGroupId = aChannelGroupId;
		this.aIsUser = aIsUser;
	}
	
	public ChannelGroup getChannelGroup() {
		if(null == aChannelGroup) {
			if (aIsUser) {
				aChannelGroup = aSession.getUserChannelGroup(aChannelGroupId);
			} else {
				aChannelGroup = aSession.getMainChannelGroup(aChannelGroupId);
			}
		}
		
		return aChannelGroup;
	}
	
	@Override
	protected Channel[] getItems() {
		if(null == aChannels) {
			ChannelGroup myChannelGroup = getChannelGroup();
			if(null == myChannelGroup) {
				// A group the session does not know yields an empty list rather than null.
				aChannels = Channel.EMPTY;
			} else {
				aChannels = Channel.mapItems(myChannelGroup.getChannels(), AbstractSession.getChannels());
			}
		}
		return aChannels;
	}
	
	@Override
	protected void observedChanged() {
		// The caches are cleared first, so observers told of the change read the new channels.
		aChannelGroup = null;
		aChannels = null;
		super.observedChanged();
	}
	
	@Override
	protected void stopObserving() {
		super.stopObserving();
		
		// Clearing the caches after stopping means a later reuse reads fresh data from the
		// session.
		aChannelGroup = null;
		aChannels = null;
	}

}
