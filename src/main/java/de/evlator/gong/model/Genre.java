package de.evlator.gong.model;

import android.content.Context;

import de.evlator.ui.util.TextLayoutHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A broadcast genre. Genre.ALL (id 0) stands for no genre filter.
 */
public class Genre extends AbstractImageItem<Genre>
{
	public static final Genre ALL = new Genre((short) 0, "Alle Genres", "Alle Genres");

	public final short mId;
	private final String mSingularName;

	public Genre(final JSONObject pObject) throws JSONException
	{
		super(pObject);
		mId = (short) pObject.getInt("id");
		mSingularName = pObject.isNull("singularName") ? null : pObject.getString("singularName");
	}

	private Genre(final short pId, final String pName, final String pSingularName)
	{
		super(pName);
		mId = pId;
		mSingularName = pSingularName;
	}

	@Override
	public int getId()
	{
		return mId;
	}

	/**
	 * Name of a single item of the genre ("Spielfilm" for "Spielfilme"); the plural name when no
	 * singular is known.
	 */
	public String getSingularNameClean()
	{
		return mSingularName == null ? getNameClean() : mSingularName.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, "");
	}

	/**
	 * Image location of a variant: 0 is the normal image, 1 the large one. With pFallback an empty
	 * variant falls back to the other one. A relative location is resolved against the app's
	 * files directory; null when there is no image.
	 */
	public String getLocalImagePath(final Context pContext, final int pVariant, final boolean pFallback)
	{
		String lPath = pVariant == 1 ? mImageLarge : mImage;
		if (pFallback && (lPath == null || lPath.length() == 0))
		{
			lPath = pVariant == 1 ? mImage : mImageLarge;
		}
		if (lPath == null || lPath.length() == 0)
		{
			return null;
		}
		if (lPath.indexOf(':') < 0 && pContext != null)
		{
			return "file://" + new java.io.File(pContext.getFilesDir(), lPath).getAbsolutePath();
		}
		return lPath;
	}
}
