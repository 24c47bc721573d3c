package de.evlator.gong.model;

import de.evlator.gong.model.session.AbstractSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, ordered list of channel ids. Id 0 belongs to the two "all" groups, ALL_MAIN (every
 * channel of the data source) and ALL_USER (every channel of the user's groups); the session keeps
 * their channel lists up to date.
 */
public class ChannelGroup extends AbstractItem<ChannelGroup>
{
	public static final ChannelGroup[] EMPTY = new ChannelGroup[0];

	public static final ChannelGroup ALL_MAIN = new ChannelGroup(0, "Alle Sender", new int[0], false);
	public static final ChannelGroup ALL_USER = new ChannelGroup(0, "Alle meine Sender", new int[0], false);
	/**
	 * Pseudo entry of the group menus that flips between main and user groups; never held by the
	 * session.
	 */
	public static final ChannelGroup TOGGLE = new ChannelGroup(-2, null, new int[0], false);

	protected final int mId;
	protected int[] mChannels;
	public final boolean isStreaming;

	public ChannelGroup(final int pId, final String pName, final int[] pChannels, final boolean pStreaming)
	{
		mId = pId;
		mName = pName;
		mChannels = pChannels;
		isStreaming = pStreaming;
	}

	/**
	 * Reads id, name, channels (array of ids) and the optional streaming flag.
	 */
	public ChannelGroup(final JSONObject pObject) throws JSONException
	{
		super(pObject, "name");
		mId = pObject.getInt("id");
		final JSONArray lChannels = pObject.getJSONArray("channels");
		mChannels = new int[lChannels.length()];
		for (int i = 0; i < mChannels.length; i++)
		{
			mChannels[i] = lChannels.getInt(i);
		}
		isStreaming = pObject.optBoolean("streaming", false);
	}

	public int getId()
	{
		return mId;
	}

	public int[] getChannels()
	{
		return mChannels;
	}

	/**
	 * Used by the session to refresh the channels of ALL_MAIN and ALL_USER.
	 */
	public void setChannels(final int[] pChannels)
	{
		mChannels = pChannels;
	}

	public boolean hasChannel(final int pChannelId)
	{
		return indexOf(pChannelId) != -1;
	}

	int indexOf(final int pChannelId)
	{
		for (int i = 0; i < mChannels.length; i++)
		{
			if (mChannels[i] == pChannelId)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when the group has channels and every one of them is a known streaming channel.
	 */
	public boolean containsStreamingChannelsOnly()
	{
		if (mChannels.length == 0)
		{
			return false;
		}
		for (final int lId : mChannels)
		{
			final Channel lChannel = AbstractSession.getChannelById(lId);
			if (lChannel == null || !lChannel.isStreaming)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	void toJSONObject(final JSONObject pObject) throws JSONException
	{
		super.toJSONObject(pObject);
		final JSONArray lChannels = new JSONArray();
		for (final int lId : mChannels)
		{
			lChannels.put(lId);
		}
		pObject.put("id", mId).put("channels", lChannels).put("streaming", isStreaming);
	}

	/**
	 * True when both groups have the same id, name and channels in the same order.
	 */
	public boolean sameContent(final ChannelGroup pOther)
	{
		return pOther != null && pOther.mId == mId && java.util.Arrays.equals(pOther.mChannels, mChannels)
				&& (mName == null ? pOther.mName == null : mName.equals(pOther.mName));
	}

	public static int findItemPosition(final int pId, final ChannelGroup[] pItems)
	{
		if (pItems != null)
		{
			for (int i = 0; i < pItems.length; i++)
			{
				if (pItems[i] != null && pItems[i].mId == pId)
				{
					return i;
				}
			}
		}
		return -1;
	}

	public static int findItemPosition(final ChannelGroup pItem, final ChannelGroup[] pItems)
	{
		return pItem == null ? -1 : findItemPosition(pItem.mId, pItems);
	}

	public static <T extends ChannelGroup> T findItem(final int pId, final T[] pItems)
	{
		final int lPos = findItemPosition(pId, pItems);
		return lPos == -1 ? null : pItems[lPos];
	}
}
