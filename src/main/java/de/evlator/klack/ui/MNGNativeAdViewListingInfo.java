/*
 * Draws up to three blocks of text: a bold one-line header that fades out at the right when too
 * wide, a bold title of at most two lines, and a body of two or three lines below it. update
 * stores the strings and redraws only when one of them changes. Measurements and line layouts are
 * cached in the aTmp fields and rebuilt lazily in onDraw after being reset: width to -1, or a
 * TextStruct cleared. Resets happen on a width change, on detach, and when the right space kept
 * free for the badge changes. The body's line limit and vertical position depend on the title's
 * line count, so a new title also resets the body.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.ads.MNGNativeAdData;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;

public class MNGNativeAdViewListingInfo extends View
{
	private final Typeface aTypefaceNormal;
	private final Typeface aTypefaceBold;
	private final TextPaint aPaintGeneral;
	private final TextPaint aPaintTitle;
	
	private String aPinSocialContext;
	private String aPinTitle;
	private String aPinBody;
	private final float aBaselineHeader;
	private final float aBaselineTitle;
	private final float aBaselineExtra;
	private final float aBaselineExtraDistance;
	private final int aPadLeft;
	private final int aPadRight;
	private final int aPadExtraRight;
	private final float aFadeStrength;
	
	/**
	 * Pixels kept free at the right of the header line, set from the badge's layout.
	 */
	private int aSocialContextRight;
	private float aTmpSocialContextWidth;
	private Shader aTmpSocialContextShader;
	
	private TextStruct aTmpTitleStruct;
	private TextStruct aTmpBodyStruct;
	private float aTmpExtraBaseline;
	
	public MNGNativeAdViewListingInfo(final Context context)
	{
		this(context, null);
	}
	
	public MNGNativeAdViewListingInfo(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public MNGNativeAdViewListingInfo(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}
	
	public MNGNativeAdViewListingInfo(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr);
		
		final float wDensity = context.getResources().getDisplayMetrics().density;
		
		aTypefaceNormal = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.NORMAL);
		aTypefaceBold = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.BOLD);
		
		aPaintGeneral = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		aPaintGeneral.setTextSize(11 * wDensity);
		aPaintGeneral.setTypeface(aTypefaceNormal);
		
		aPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		aPaintTitle.setTextSize(14 * wDensity);
		aPaintTitle.setTypeface(aTypefaceBold);
		aPaintTitle.setColor(0xff132d44);
		
		aBaselineHeader = 17 * wDensity;
		aBaselineTitle = 37 * wDensity;
		// Ascents are negative, so this aligns the top of the body text with the top of the title
		// text; it is used as the body baseline when the title lays out no lines.
		aBaselineExtra = aBaselineTitle + aPaintTitle.ascent() - aPaintGeneral.ascent();
		aBaselineExtraDistance = 16.333334f * wDensity;
		// Rounded to whole pixels and added to the view's own padding, e.g. density 2 gives 14
		// plus padding.
		aPadLeft = (int) (7 * wDensity + .5f) + getPaddingLeft();
		aPadRight = (int) (7 * wDensity + .5f) + getPaddingRight();
		aPadExtraRight = 0;
		aFadeStrength = 20 * wDensity;
	}
	
	void update(final MNGNativeAdData data)
	{
		boolean wInvalidate = false;
		
		final String wNewPinSocialContext = (data == null ? null : data.socialContext);
		if (!TextUtils.equals(aPinSocialContext, wNewPinSocialContext))
		{
			aPinSocialContext = wNewPinSocialContext;
			// A negative width marks the header measurement as stale, so onDraw measures it again.
			aTmpSocialContextWidth = -1;
			aTmpSocialContextShader = null;
			wInvalidate = true;
		}
		
		final String wNewPinTitle = (data == null ? null : data.title);
		if (!TextUtils.equals(aPinTitle, wNewPinTitle))
		{
			aPinTitle = wNewPinTitle;
			if (aTmpTitleStruct != null)
				aTmpTitleStruct.clear();
			if (aTmpBodyStruct != null)
				aTmpBodyStruct.clear();
			// The body cache is cleared too, because its line limit and baseline follow the
			// title's line count.
			aTmpExtraBaseline = aBaselineExtra;
			wInvalidate = true;
		}
		
		final String wNewPinBody = (data == null ? null : data.body);
		if (!TextUtils.equals(aPinBody, wNewPinBody))
		{
			aPinBody = wNewPinBody;
			if (aTmpBodyStruct != null)
				aTmpBodyStruct.clear();
			wInvalidate = true;
		}
		
		if (wInvalidate)
			invalidate();
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Only a width change resets the caches, since every wrap and fade depends on width alone.
		if (w != oldw)
			clearImmediate();
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		clearImmediate();
	}
	
	private void clearImmediate()
	{
		aTmpSocialContextWidth = -1;
		aTmpSocialContextShader = null;
		if (aTmpTitleStruct != null)
			aTmpTitleStruct.clear();
		aTmpExtraBaseline = aBaselineExtra;
		if (aTmpBodyStruct != null)
			aTmpBodyStruct.clear();
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		final int wWidth = getWidth();
		
		if (aPinSocialContext != null)
		{
			aPaintGeneral.setColor(0xff132d44);
			
			if (aTmpSocialContextWidth < 0)
			{
				aPaintGeneral.setTypeface(aTypefaceBold);
				
				// Example: width 300, both pads 14, badge reserve 60 gives 212 pixels for the
				// header.
				final int wSocialContextWidth = wWidth - aPadLeft - aPadRight - aSocialContextRight;
				final float wTextWidth = aPaintGeneral.measureText(aPinSocialContext);
				if (wTextWidth <= wSocialContextWidth)
					aTmpSocialContextWidth = wTextWidth;
				else
				{
					// text too wide: fade it out towards the right edge
					aTmpSocialContextWidth = wSocialContextWidth;
					// Fades from full color to the same color with zero alpha over the last
					// aFadeStrength pixels of the free space; CLAMP keeps anything past the end
					// fully transparent.
					aTmpSocialContextShader = new LinearGradient(aPadLeft + wSocialContextWidth - aFadeStrength, 0, aPadLeft + wSocialContextWidth, 0, aPaintGeneral.getColor(), aPaintGeneral.getColor() & 0x00ffffff, Shader.TileMode.CLAMP);
				}
			}
		}
		
		// Skips the header when the text measures zero or when there is no room left for it.
		if (aTmpSocialContextWidth > 0)
		{
			aPaintGeneral.setTypeface(aTypefaceBold);
			aPaintGeneral.setColor(0xff132d44);
			if (aTmpSocialContextShader != null)
				aPaintGeneral.setShader(aTmpSocialContextShader);
			canvas.drawText(aPinSocialContext, aPadLeft, aBaselineHeader, aPaintGeneral);
			if (aTmpSocialContextShader != null)
				aPaintGeneral.setShader(null);
		}
		
		if (aPinTitle != null)
		{
			// A negative line count is treated here as a layout that still has to be built.
			if (aTmpTitleStruct == null || aTmpTitleStruct.getLineCount() < 0)
			{
				if (aTmpTitleStruct == null)
					aTmpTitleStruct = new TextStruct();
				aTmpTitleStruct.update(aPinTitle, wWidth - aPadLeft - aPadRight, 2, true, aFadeStrength, aPaintTitle);
				if (aTmpTitleStruct.getLineCount() == 0)
					aTmpExtraBaseline = aBaselineExtra;
				else
					aTmpExtraBaseline = aBaselineTitle + (-aPaintTitle.ascent() + aPaintTitle.descent()) * (aTmpTitleStruct.getLineCount() - 1) + aBaselineExtraDistance;
			}
			
			canvas.save();
			canvas.translate(aPadLeft, aBaselineTitle);
			aTmpTitleStruct.drawText(canvas, 0, 0, -aPaintTitle.ascent() + aPaintTitle.descent(), aPaintTitle);
			canvas.restore();
		}
		
		if (aPinBody != null)
		{
			aPaintGeneral.setTypeface(aTypefaceNormal);
			aPaintGeneral.setColor(0xff132d44);
			if (aTmpBodyStruct == null || aTmpBodyStruct.getLineCount() < 0)
			{
				if (aTmpBodyStruct == null)
					aTmpBodyStruct = new TextStruct();
				// The body is allowed three lines, or only two when the title used two or more.
				aTmpBodyStruct.update(aPinBody, wWidth - aPadLeft - aPadRight - aPadExtraRight, aTmpTitleStruct != null && aTmpTitleStruct.getLineCount() >= 2 ? 2 : 3, true, aFadeStrength, aPaintGeneral);
			}
			
			canvas.save();
			canvas.translate(aPadLeft, aTmpExtraBaseline);
			aTmpBodyStruct.drawText(canvas, 0, 0, -aPaintGeneral.ascent() + aPaintGeneral.descent(), aPaintGeneral);
			canvas.restore();
		}
	}
	
	void setPadSocialContextRight(final int value)
	{
		// Any change makes the header be measured again, but a redraw is requested only if there
		// is header text to draw.
		if (aSocialContextRight != value)
		{
			aSocialContextRight = value;
			aTmpSocialContextWidth = -1;
			aTmpSocialContextShader = null;
			if (aPinSocialContext != null)
				invalidate();
		}
	}
	
}
