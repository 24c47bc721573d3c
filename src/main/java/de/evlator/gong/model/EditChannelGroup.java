package de.evlator.gong.model;

/**
 * Editable copy of a user channel group. Edits change only this copy; the session commits or
 * drops them.
 */
public class EditChannelGroup extends ChannelGroup
{
	/**
	 * Stands for the "new group" row below the real groups of the edit list.
	 */
	public static final EditChannelGroup PLACEHOLDER = new EditChannelGroup(-1, null, new int[0]);

	public EditChannelGroup(final int pId, final String pName, final int[] pChannels)
	{
		super(pId, pName, pChannels.clone(), false);
	}

	public EditChannelGroup(final ChannelGroup pSource)
	{
		this(pSource.getId(), pSource.getName(), pSource.getChannels());
	}

	public void setName(final String pName)
	{
		mName = pName;
	}

	/**
	 * Appends the channel; false when it is already in the group.
	 */
	public boolean addChannel(final int pChannelId)
	{
		if (hasChannel(pChannelId))
		{
			return false;
		}
		final int[] lChannels = new int[mChannels.length + 1];
		System.arraycopy(mChannels, 0, lChannels, 0, mChannels.length);
		lChannels[mChannels.length] = pChannelId;
		mChannels = lChannels;
		return true;
	}

	/**
	 * False when the channel is not in the group.
	 */
	public boolean removeChannel(final int pChannelId)
	{
		final int lIndex = indexOf(pChannelId);
		if (lIndex == -1)
		{
			return false;
		}
		final int[] lChannels = new int[mChannels.length - 1];
		System.arraycopy(mChannels, 0, lChannels, 0, lIndex);
		System.arraycopy(mChannels, lIndex + 1, lChannels, lIndex, lChannels.length - lIndex);
		mChannels = lChannels;
		return true;
	}

	/**
	 * Moves the channel to pNewPosition (clamped to the list); false when the channel is not in the
	 * group or already there.
	 */
	public boolean sortChannel(final int pChannelId, int pNewPosition)
	{
		final int lIndex = indexOf(pChannelId);
		if (lIndex == -1)
		{
			return false;
		}
		pNewPosition = Math.max(0, Math.min(pNewPosition, mChannels.length - 1));
		if (pNewPosition == lIndex)
		{
			return false;
		}
		if (pNewPosition < lIndex)
		{
			System.arraycopy(mChannels, pNewPosition, mChannels, pNewPosition + 1, lIndex - pNewPosition);
		}
		else
		{
			System.arraycopy(mChannels, lIndex + 1, mChannels, lIndex, pNewPosition - lIndex);
		}
		mChannels[pNewPosition] = pChannelId;
		return true;
	}
}
