package de.evlator.klack.model.session;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Cuts the transparent margin off a channel logo, so logos with different margins line up. A
 * fully transparent or margin-free image is returned unchanged.
 */
public class ChannelCropTransformation implements Transformation
{
	@Override
	public Bitmap transform(Bitmap pSource)
	{
		final int lWidth = pSource.getWidth();
		final int lHeight = pSource.getHeight();
		final int[] lPixels = new int[lWidth * lHeight];
		pSource.getPixels(lPixels, 0, lWidth, 0, 0, lWidth, lHeight);

		int lLeft = lWidth, lTop = lHeight, lRight = -1, lBottom = -1;
		for (int y = 0; y < lHeight; y++)
		{
			for (int x = 0; x < lWidth; x++)
			{
				if ((lPixels[y * lWidth + x] >>> 24) != 0)
				{
					if (x < lLeft) lLeft = x;
					if (x > lRight) lRight = x;
					if (y < lTop) lTop = y;
					if (y > lBottom) lBottom = y;
				}
			}
		}

		if (lRight < 0 || (lLeft == 0 && lTop == 0 && lRight == lWidth - 1 && lBottom == lHeight - 1))
		{
			return pSource;
		}

		final Bitmap lResult = Bitmap.createBitmap(pSource, lLeft, lTop, lRight - lLeft + 1, lBottom - lTop + 1);
		if (lResult != pSource)
		{
			// Picasso expects the source to be recycled when a new bitmap is returned.
			pSource.recycle();
		}
		return lResult;
	}

	@Override
	public String key()
	{
		return "channelCrop";
	}
}
