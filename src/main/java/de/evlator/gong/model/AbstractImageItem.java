package de.evlator.gong.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named item with an id and a small and a large image URL.
 */
public abstract class AbstractImageItem<T extends AbstractImageItem<T>> extends AbstractItem<T>
{
	static final String PROP_IMAGE = "image", PROP_IMAGE_LARGE = "imageLarge";

	protected String mImage;
	protected String mImageLarge;

	AbstractImageItem(final JSONObject pObject) throws JSONException
	{
		super(pObject, "name");
		mImage = pObject.isNull(PROP_IMAGE) ? null : pObject.getString(PROP_IMAGE);
		mImageLarge = pObject.isNull(PROP_IMAGE_LARGE) ? null : pObject.getString(PROP_IMAGE_LARGE);
	}

	AbstractImageItem(final String pName)
	{
		mName = pName;
	}

	public abstract int getId();

	public String getImageFileName()
	{
		return mImage;
	}

	public String getImageLargeFileName()
	{
		return mImageLarge;
	}

	/**
	 * Linear scan; null entries are skipped. -1 when pItems is null or holds no item with pId.
	 */
	public static int findItemPosition(final int pId, final AbstractImageItem<?>[] pItems)
	{
		if (pItems != null)
		{
			for (int i = 0; i < pItems.length; i++)
			{
				if (pItems[i] != null && pItems[i].getId() == pId)
				{
					return i;
				}
			}
		}
		return -1;
	}
}
