package de.evlator.gong.model;

import androidx.annotation.NonNull;

import de.evlator.ui.util.TextLayoutHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all named items of the model. The name may carry soft hyphens for line breaking;
 * getNameClean() returns it without them.
 */
public abstract class AbstractItem<T extends AbstractItem<T>> implements Comparable<AbstractItem<?>>
{
	protected String mName;

	protected AbstractItem()
	{
	}

	/**
	 * Reads the name from pNameProperty; a missing or null entry leaves the name null.
	 */
	AbstractItem(final JSONObject pObject, final String pNameProperty) throws JSONException
	{
		mName = pObject.isNull(pNameProperty) ? null : pObject.getString(pNameProperty);
	}

	public String getName()
	{
		return mName;
	}

	public String getNameClean()
	{
		return mName == null ? null : mName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "");
	}

	/**
	 * Takes over the name of pOther. FAILED for null or an item of another class, UPDATE when the
	 * name changed, otherwise SAME.
	 */
	public AbstractItemUpdate update(final T pOther)
	{
		if (pOther == null || pOther.getClass() != getClass())
		{
			return AbstractItemUpdate.FAILED;
		}
		if (mName == pOther.mName || (mName != null && mName.equals(pOther.mName)))
		{
			return AbstractItemUpdate.SAME;
		}
		mName = pOther.mName;
		return AbstractItemUpdate.UPDATE;
	}

	void toJSONObject(final JSONObject pObject) throws JSONException
	{
		pObject.put("name", mName);
	}

	public JSONObject toJSONObject() throws JSONException
	{
		final JSONObject lObject = new JSONObject();
		toJSONObject(lObject);
		return lObject;
	}

	/**
	 * Orders by clean name, ignoring case; items without a name come last.
	 */
	@Override
	public int compareTo(@NonNull final AbstractItem<?> pAnother)
	{
		final String lLeft = getNameClean();
		final String lRight = pAnother.getNameClean();
		if (lLeft == null)
		{
			return lRight == null ? 0 : 1;
		}
		return lRight == null ? -1 : lLeft.compareToIgnoreCase(lRight);
	}
}
