package de.evlator.gong.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TV or streaming channel as delivered by the data source.
 */
public class Channel extends AbstractImageItem<Channel>
{
	public static final Channel[] EMPTY = new Channel[0];

	public final int mId;
	/**
	 * Short display label, e.g. an abbreviation of the name.
	 */
	public final String label;
	public final boolean isStreaming;
	/**
	 * Package of an installed app that plays this channel, or null.
	 */
	public final String externalAppPackageName;

	public Channel(final JSONObject pObject) throws JSONException
	{
		super(pObject);
		mId = pObject.getInt("id");
		label = pObject.isNull("label") ? null : pObject.getString("label");
		isStreaming = pObject.optBoolean("streaming", false);
		externalAppPackageName = pObject.isNull("externalAppPackageName") ? null : pObject.getString("externalAppPackageName");
	}

	@Override
	public int getId()
	{
		return mId;
	}

	/**
	 * Resolves ids to channels in the order of pIds; ids without a channel in pChannels are left
	 * out.
	 */
	public static Channel[] mapItems(final int[] pIds, final Channel[] pChannels)
	{
		if (pIds == null || pIds.length == 0 || pChannels == null)
		{
			return EMPTY;
		}
		final Channel[] lResult = new Channel[pIds.length];
		int lCount = 0;
		for (final int lId : pIds)
		{
			final int lPos = findItemPosition(lId, pChannels);
			if (lPos != -1)
			{
				lResult[lCount++] = pChannels[lPos];
			}
		}
		if (lCount == lResult.length)
		{
			return lResult;
		}
		final Channel[] lTrimmed = new Channel[lCount];
		System.arraycopy(lResult, 0, lTrimmed, 0, lCount);
		return lTrimmed;
	}

	/**
	 * The ids of pChannels in order; null entries are left out.
	 */
	public static int[] unmapItems(final Channel[] pChannels)
	{
		if (pChannels == null)
		{
			return new int[0];
		}
		int lCount = 0;
		final int[] lIds = new int[pChannels.length];
		for (final Channel lChannel : pChannels)
		{
			if (lChannel != null)
			{
				lIds[lCount++] = lChannel.mId;
			}
		}
		if (lCount == lIds.length)
		{
			return lIds;
		}
		final int[] lTrimmed = new int[lCount];
		System.arraycopy(lIds, 0, lTrimmed, 0, lCount);
		return lTrimmed;
	}
}
