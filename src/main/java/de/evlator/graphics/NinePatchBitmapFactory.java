/*
 * Builds NinePatch and NinePatchDrawable objects from a plain Bitmap by writing the nine-patch
 * chunk in code rather than reading it from the image. All overloads funnel into getByteBuffer,
 * passing stretch bounds and optional padding. The drawable variant puts zero padding into the
 * chunk and passes the padding as a Rect instead. The NinePatch variant writes the padding into
 * the chunk itself.
 */
package de.evlator.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchBitmapFactory
{
	/**
	 * Written into every trailing int slot of the chunk.
	 */
	private static final int NO_COLOR = 0x00000001;


	/**
	 * The padding values go into the Rect in left, top, right, bottom order. The returned drawable
	 * reports -1 for both intrinsic sizes, so it has no intrinsic width or height and takes
	 * whatever bounds it is given.
	 */
	public static NinePatchDrawable createNinePatchDrawable(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch, final int leftPadding, final int topPadding, final int rightPadding, final int bottomPadding, final String srcName)
	{
		return new NinePatchDrawable(res, bitmap, getByteBuffer(leftStretch, topStretch, rightStretch, bottomStretch, 0, 0, 0, 0).array(), new Rect(leftPadding, topPadding, rightPadding, bottomPadding), srcName)
		{
			@Override
			public int getIntrinsicHeight()
			{
				return -1;
			}

			@Override
			public int getIntrinsicWidth()
			{
				return -1;
			}
		};
	}


	public static NinePatchDrawable createNinePatchDrawable(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch, final String srcName)
	{
		return createNinePatchDrawable(res, bitmap, leftStretch, topStretch, rightStretch, bottomStretch, 0, 0, 0, 0, srcName);
	}


	public static NinePatchDrawable createNinePatchDrawable(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch, final int leftPadding, final int topPadding, final int rightPadding, final int bottomPadding)
	{
		return createNinePatchDrawable(res, bitmap, leftStretch, topStretch, rightStretch, bottomStretch, leftPadding, topPadding, rightPadding, bottomPadding, null);
	}


	public static NinePatchDrawable createNinePatchDrawable(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch)
	{
		return createNinePatchDrawable(res, bitmap, leftStretch, topStretch, rightStretch, bottomStretch, 0, 0, 0, 0, null);
	}


	public static NinePatch createNinePatch(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch, final int leftPadding, final int topPadding, final int rightPadding, final int bottomPadding, final String srcName)
	{
		return new NinePatch(bitmap, getByteBuffer(leftStretch, topStretch, rightStretch, bottomStretch, leftPadding, topPadding, rightPadding, bottomPadding).array(), srcName);
	}


	public static NinePatch createNinePatch(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch, final String srcName)
	{
		return createNinePatch(res, bitmap, leftStretch, topStretch, rightStretch, bottomStretch, 0, 0, 0, 0, srcName);
	}


	public static NinePatch createNinePatch(final Resources res, final Bitmap bitmap, final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch)
	{
		return createNinePatch(res, bitmap, leftStretch, topStretch, rightStretch, bottomStretch, 0, 0, 0, 0, null);
	}


	private static ByteBuffer getByteBuffer(final int leftStretch, final int topStretch, final int rightStretch, final int bottomStretch, final int leftPadding, final int topPadding, final int rightPadding, final int bottomPadding)
	{
		// 4 single bytes plus 20 ints of 4 bytes each make 84. The ints are written in the
		// device's native byte order instead of ByteBuffer's default big-endian order.
		final ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1);
		buffer.put((byte) 2);
		buffer.put((byte) 2);
		buffer.put((byte) 9);
		buffer.putInt(0);
		buffer.putInt(0);
		// Padding is written in the order left, right, top, bottom, which differs from the
		// parameter order.
		buffer.putInt(leftPadding);
		buffer.putInt(rightPadding);
		buffer.putInt(topPadding);
		buffer.putInt(bottomPadding);
		buffer.putInt(0);
		// One horizontal pair (left, right) and one vertical pair (top, bottom) of stretch bounds.
		// They are written in that order regardless of how the parameters are listed.
		buffer.putInt(leftStretch);
		buffer.putInt(rightStretch);
		buffer.putInt(topStretch);
		buffer.putInt(bottomStretch);
		// Nine NO_COLOR slots fill the remaining 36 bytes, ending exactly at the 84-byte capacity.
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		return buffer;
	}
}
