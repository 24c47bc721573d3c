/*
 * Represents one watch-list entry: an id, a name, a start time, a duration, a channel id and name,
 * and an optional image URL. Entries are built from a JSON object, from a seven-element JSON array
 * or from plain values. They can be written back to either JSON form, and the array form uses the
 * same positions on the way out and the way in. update merges a newer copy with the same id into
 * this instance field by field. Static helpers find entries by id in arrays, and compareTo orders
 * entries by start time, then by duration.
 */
package de.evlator.gong.model;

import android.content.Context;
import androidx.annotation.NonNull;

import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemNG extends AbstractItem<WatchItemNG>
{
	private static final String
			PROP_TITLE = "title",
			PROP_STARTTIME = "startTime",
			PROP_DURATION = "duration",
			PROP_CHANNEL_ID = "channelId",
			PROP_CHANNEL_NAME = "channelName",
			PROP_IMAGE_URL = "imageUrl";


	public static final WatchItemNG[] EMPTY = new WatchItemNG[0];


	private long mId;
	/**
	 * The duration stays 0 when the object constructor is told to skip it.
	 */
	private int mStartTime, mDuration;
	private short mChannelId; // -32768 to 32767 signed short
	private String mChannelName, mImageUrl, tmpChannelNameClean;


	/**
	 * Reads a JSON object; the name is left to the superclass constructor, which is given the
	 * title key. Any missing key other than the image URL throws a JSONException. With noDuration
	 * set, the duration key is never read.
	 */
	WatchItemNG(final JSONObject object, final boolean noDuration) throws JSONException
	{
		super(object, PROP_TITLE);

		mId = JSONUtils.toLong(object.get("id"));
		mStartTime = JSONUtils.toInt(object.get(PROP_STARTTIME));
		mChannelId = JSONUtils.toShort(object.get(PROP_CHANNEL_ID));
		mChannelName = JSONUtils.toNotNullString(object.get(PROP_CHANNEL_NAME));
		mImageUrl = JSONUtils.optString(object, PROP_IMAGE_URL);

		if (!noDuration) mDuration = JSONUtils.toInt(object.get(PROP_DURATION));
	}


	public WatchItemNG(long id, int startTime, int duration, String name, short channelID, String channelName)
	{
		this(id, startTime, duration, name, channelID, channelName, null);
	}


	public WatchItemNG(long id, int startTime, int duration, String name, short channelID, String channelName, String imageUrl)
	{
		mId = id;
		mName = name;
		mStartTime = startTime;
		mDuration = duration;
		mChannelId = channelID;
		mChannelName = channelName;
		mImageUrl = imageUrl;
	}


	/**
	 * Two entries also count as equal when their ids match, even if their other fields differ.
	 */
	@Override
	public boolean equals(final Object other)
	{
		return super.equals(other) || other instanceof WatchItemNG && ((WatchItemNG) other).getId() == getId();
	}


	public long getId()
	{
		return mId;
	}


	public int getStartTime()
	{
		return mStartTime;
	}






	public short getChannelId()
	{
		return mChannelId;
	}






	public String getChannelName()
	{
		return mChannelName;
	}


	/**
	 * Removes the soft-hyphen sequence and interns the result. The value is computed once and
	 * cached after that. It returns null while the channel name is null.
	 */
	public String getChannelNameClean()
	{
		if (tmpChannelNameClean == null && mChannelName != null) tmpChannelNameClean = mChannelName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "").intern();
		return tmpChannelNameClean;
	}


	public String getBigPictureUrl()
	{
		return mImageUrl;
	}


	/**
	 * A remembered stream: its channel is a streaming channel.
	 */
	public boolean isStreaming()
	{
		return de.evlator.gong.model.session.AbstractSession.isStreamingChannel(mChannelId);
	}





	/**
	 * Differs from the static overload only in the third argument passed to WatchItemManager:
	 * RememberWithoutNotificaton here, DontRemember there.
	 */
	public RememberType getRememberType(final Context context)
	{
		return WatchItemManager.getRememberType(context, mId, RememberType.RememberWithoutNotificaton);
	}


	public static RememberType getRememberType(final Context context, final long id)
	{
		return WatchItemManager.getRememberType(context, id, RememberType.DontRemember);
	}


	/**
	 * Returns FAILED unless other is of this class or a subclass and has the same id. Otherwise it
	 * starts from the superclass result. Each field below that differs is copied over and turns
	 * the result into UPDATE; if none differ, the superclass result is returned unchanged.
	 * Example: a start time of 1000 against 1200 sets 1200 and returns UPDATE.
	 */
	@Override
	public AbstractItemUpdate update(final WatchItemNG other)
	{
		if (getClass().isAssignableFrom(other.getClass()) && mId == other.mId)
		{
			AbstractItemUpdate update = super.update(other);
			if (update != AbstractItemUpdate.FAILED)
			{
				if (mStartTime != other.mStartTime)
				{
					mStartTime = other.mStartTime;
					update = AbstractItemUpdate.UPDATE;
				}
				if (mDuration != other.mDuration)
				{
					mDuration = other.mDuration;
					update = AbstractItemUpdate.UPDATE;
				}
				if (mChannelId != other.mChannelId)
				{
					mChannelId = other.mChannelId;
					update = AbstractItemUpdate.UPDATE;
				}
				// The reference check first covers the case where both are null. A null old value
				// against a non-null new one always copies.
				if (mChannelName != other.mChannelName && (mChannelName == null || !mChannelName.equals(other.mChannelName)))
				{
					mChannelName = other.mChannelName;
					update = AbstractItemUpdate.UPDATE;
				}
				if (mImageUrl != other.mImageUrl && (mImageUrl == null || !mImageUrl.equals(other.mImageUrl)))
				{
					mImageUrl = other.mImageUrl;
					update = AbstractItemUpdate.UPDATE;
				}
			}
			return update;
		}
		return AbstractItemUpdate.FAILED;
	}






	/**
	 * Expects the positional layout written by toJSONArray. The length is not checked here, so a
	 * short array fails on the first missing index.
	 */
	public static WatchItemNG fromArray(final JSONArray array) throws JSONException
	{
		return new WatchItemNG(array);
	}






	/**
	 * Unlike the other NoThrow variants, this one catches every Throwable and prints the stack
	 * trace instead of logging.
	 */
	public static WatchItemNG fromArrayNoThrow(final JSONArray array)
	{
		try
		{
			return new WatchItemNG(array);
		} catch (final Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}


	public static WatchItemNG fromObject(final JSONObject object) throws JSONException
	{
		return fromObject(object, false);
	}


	public static WatchItemNG fromObject(final JSONObject object, final boolean noDuration) throws JSONException
	{
		return new WatchItemNG(object, noDuration);
	}


	public static WatchItemNG fromObjectNoThrow(final JSONObject object)
	{
		return fromObjectNoThrow(object, false);
	}


	public static WatchItemNG fromObjectNoThrow(final JSONObject object, final boolean noDuration)
	{
		try
		{
			return fromObject(object, noDuration);
		} catch (final JSONException e)
		{
			Log.e(WatchItemNG.class, e);
			return null;
		}
	}


	public static WatchItemNG fromJSON(final String json) throws JSONException
	{
		return fromObject(new JSONObject(json));
	}


	public static WatchItemNG fromJSONNoThrow(final String json)
	{
		try
		{
			return fromJSON(json);
		} catch (final JSONException e)
		{
			Log.e(WatchItemNG.class, e);
			return null;
		}
	}




	/**
	 * Any "name" key is removed last, so the name is stored only under "title". A null image URL
	 * leaves that key out, which the optional read in the object constructor accepts.
	 */
	@Override
	void toJSONObject(final JSONObject object) throws JSONException
	{
		super.toJSONObject(object);
		object.put("id", mId).put(PROP_TITLE, mName).put(PROP_STARTTIME, mStartTime).put(PROP_DURATION, mDuration).put(PROP_CHANNEL_ID, mChannelId).put(PROP_CHANNEL_NAME, mChannelName).put(PROP_IMAGE_URL, mImageUrl).remove("name");
	}


	/**
	 * Linear scan that skips null slots and returns the first index with a matching id. It returns
	 * -1 for a null array or when no entry matches.
	 */
	public static int findItemPosition(final long id, final WatchItemNG[] array)
	{
		if (array != null)
		{
			WatchItemNG item;
			for (int i = 0; i < array.length; i++)
			{
				item = array[i];
				if (item != null && item.mId == id) return i;
			}
		}
		return -1;
	}


	public static int findItemPosition(final WatchItemNG item, final WatchItemNG[] array)
	{
		return item != null ? findItemPosition(item.mId, array) : -1;
	}


	public static WatchItemNG findItem(final long id, final WatchItemNG[] array)
	{
		final int index = findItemPosition(id, array);
		return index != -1 ? array[index] : null;
	}




	/**
	 * Example: entries both starting at 100 with durations 30 and 60 compare as -1. Objects that
	 * are not WatchItemNG fall back to the superclass ordering.
	 */
	@Override
	public int compareTo(@NonNull final AbstractItem<?> another)
	{
		if (another instanceof WatchItemNG)
		{
			final WatchItemNG other = (WatchItemNG) another;
			if (mStartTime < other.mStartTime) return -1;
			else if (mStartTime > other.mStartTime) return +1;

			if (mDuration < other.mDuration) return -1;
			else if (mDuration > other.mDuration) return +1;
			return 0;
		}
		return super.compareTo(another);
	}


	/**
	 * The duration is multiplied by 60 to reach the start time's unit. Example: start 3600 with
	 * duration 90 gives 3600 + 5400 = 9000.
	 */
	public int getEndTime()
	{
		return mStartTime + mDuration * 60;
	}


	/**
	 * Always seven elements, in the order id, name, start, duration, channel id, channel name,
	 * image URL. A null image URL is still appended, so the length stays seven.
	 */
	public JSONArray toJSONArray()
	{
		return new JSONArray().put(mId).put(mName).put(mStartTime).put(mDuration).put(mChannelId).put(mChannelName).put(mImageUrl);
	}


	public static WatchItemNG fromJSONArrayNoThrow(final JSONArray array)
	{
		// Rejects any array whose length is not exactly seven before parsing.
		if (array == null || array.length() != 7) return null;
		try
		{
			return new WatchItemNG(array);
		} catch (final JSONException e)
		{
			Log.e(WatchItemNG.class, e);
			return null;
		}
	}


	public static WatchItemNG fromJSONArrayNoThrow(final String json)
	{
		if (json == null || json.length() <= 0) return null;
		try
		{
			return new WatchItemNG(new JSONArray(json));
		} catch (final JSONException e)
		{
			Log.e(WatchItemNG.class, e);
			return null;
		}
	}




	/**
	 * The positions mirror toJSONArray. Only index 6 is optional; every other index must be
	 * present.
	 */
	private WatchItemNG(final JSONArray array) throws JSONException
	{
		mId = JSONUtils.toLong(array.get(0));
		mName = JSONUtils.toNotNullString(array.get(1));
		mStartTime = JSONUtils.toInt(array.get(2));
		mDuration = JSONUtils.toInt(array.get(3));
		mChannelId = JSONUtils.toShort(array.get(4));
		mChannelName = JSONUtils.toNotNullString(array.get(5));
		mImageUrl = JSONUtils.optString(array, 6);
	}
}
