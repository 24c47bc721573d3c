/*
 * Backs the editable list of one user channel group. It lists the edit copy of the group's
 * channels and lets a drag-and-drop UI add, remove and reorder them through ModifyAdapter. Each
 * change goes to the EditChannelGroup, and only a reported change triggers
 * notifyObservableChanged, after which observedChanged drops the cached group and channels. It
 * also tracks one item being moved, which getView draws faded.
 */
package de.evlator.klack.model.session;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.ModifyAdapter;

public class EditUserChannelGroupChannelAdapter extends AbstractImageItemAdapterImpl<Channel> implements ModifyAdapter<Channel> {

	private EditChannelGroup aChannelGroup;
	protected Channel[] aChannels;
	final protected int aChannelGroupId;

	//Speichert die Id des Items, das aktuell verschoben wird, alpha des Items wird auf 0.2 gesetzt
	private int aMovingItemId = -1;

	EditUserChannelGroupChannelAdapter(Session aSession, int aChannelGroupId) {
		super(aSession, aSession.getEditUserChannelGroupObservable(aChannelGroupId));
		this.aChannelGroupId = aChannelGroupId;
	}

	public EditChannelGroup getEditChannelGroup() {
		if (null == aChannelGroup) {
			aChannelGroup = aSession.getEditUserChannelGroup(aChannelGroupId);
		}

		return aChannelGroup;
	}

	@Override
	protected Channel[] getItems() {
		if (null == aChannels) {
			EditChannelGroup channelGroup = this.getEditChannelGroup();
			if (null == channelGroup) {
				aChannels = Channel.EMPTY;
			} else {
				aChannels = Channel.mapItems(channelGroup.getChannels(), AbstractSession.getChannels());
			}
		}
		return aChannels;
	}

	@Override
	protected void observedChanged() {
		super.observedChanged();

		// The next getItems then fetches the edit group and maps its channels again.
		aChannelGroup = null;
		aChannels = null;
	}

	@Override
	protected void stopObserving() {
		super.stopObserving();

		aChannelGroup = null;
		aChannels = null;
	}

	@Override
	public boolean isModifiable() {
		return true;
	}

	@Override
	public boolean addItem(long item) {
		// The id is narrowed to int. A false result from the edit group means nothing changed, so
		// no notification is sent.
		if (this.getEditChannelGroup().addChannel((int) item)) {
			notifyObservableChanged();
			return true;
		}
		return false;
	}

	@Override
	public boolean addItem(Channel anItem) {
		return addItem(anItem.getId());
	}

	@Override
	public boolean removeItem(long item) {
		if (this.getEditChannelGroup().removeChannel((int) item)) {
			notifyObservableChanged();
			return true;
		}
		return false;
	}

	@Override
	public boolean removeItem(Channel anItem) {
		return removeItem(anItem.getId());
	}

	@Override
	public boolean sortItem(long item, long aNewPosition) {
		// Both the id and the target position are narrowed to int before the edit group sees them.
		if (this.getEditChannelGroup().sortChannel((int) item, (int) aNewPosition)) {
			notifyObservableChanged();
			return true;
		}

		return false;
	}

	@Override
	public boolean sortItem(Channel anItem, long aNewPosition) {
		return sortItem(anItem.getId(), aNewPosition);
	}

	@Override
	public long getMovingItemId() {
		return aMovingItemId;
	}

	@Override
	public boolean setMovingItem(long aMovingItemId) {
		// Setting the same id again returns false and skips the redraw; -1 clears the mark.
		if (this.aMovingItemId != (int)aMovingItemId) {
			this.aMovingItemId = (int)aMovingItemId;
			// Only view state changes here, so notifyDataSetChanged is enough and the session
			// observable is left alone.
			notifyDataSetChanged();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean hasItem(long item) {
		return this.getEditChannelGroup().hasChannel((int)item);
	}

	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent) {
		aView = super.getView(aPosition, aView, aParent);

		// Alpha is set in both branches because a recycled row may still carry the faded state
		// from an earlier item.
		if(aMovingItemId != -1 && aMovingItemId == getItemId(aPosition)) {
			aView.setAlpha(0.2f);
		} else {
			aView.setAlpha(1f);
		}

		return aView;
	}

}
