/*
 * Draws a detail header for one broadcast: a two-tone box on the left, a word-wrapped bold title
 * to its right, a row of extras (genre, country, year, rating icon) with thin separator bars, and
 * a bottom border. For a regular broadcast the box shows the start time and the channel name; for
 * a stream it shows the channel name and channel label. setBroadcast copies values from a
 * BroadcastNG into the aPin* fields and drops only the cached draw state whose inputs changed.
 * calculate then rebuilds the cached text layouts, positions and the wanted height aTmpHeight,
 * which onMeasure and onDraw both read. When the view gets less height than calculate wants,
 * onDraw shifts the extras up and fades out title lines with gradient shaders.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastReceiver;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.ui.util.ChannelBoxStruct;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.IViewMinSizeCompat;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

@SuppressWarnings("WeakerAccess")
public class DetailTitleExtraView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IViewMinSizeCompat, IBroadcastReceiver
{
	/**
	 * Passed unchanged as the last argument to every ChannelBoxStruct built in calculate.
	 */
	private static final float CHANNEL_LINE_HEIGHT_MULTIPLIER = 0.96f;


	/**
	 * Scratch objects reused by calculate for text bounds and font metrics, so measuring and
	 * drawing allocate nothing per call.
	 */
	private final Rect aTmpRect = new Rect();
	private final TextPaint aTextPaintLargeBold, aTextPaintNormal, aTextPaintChannel, aTextPaintChannelLabel;
	private final Paint.FontMetrics aTmpMetrics = new Paint.FontMetrics();
	/**
	 * Fixed at construction from density alone and unaffected by text scale; the full width is the
	 * bar plus padding on both sides.
	 */
	private final int aSeparatorWidth, aSeparatorPadding, aSeparatorWidthFull;
	/**
	 * Extras in fixed slot order, 0 genre, 1 country, 2 year, as filled by setBroadcast; null
	 * slots are skipped when drawing.
	 */
	private final String[] aPinExtras = new String[3];
	/**
	 * Pixel widths of aPinExtras in the same index order, valid only while aDrawExtraCalculated is
	 * true.
	 */
	private final int[] aDrawExtraWidths = new int[3];
	private final Drawable aDrawExtraRating;

	private int aBoxWidth, aBoxHeight, aBoxTitleSpaceWidth, aBoxPad, aBorderHeight;
	private int aColorShaderStreamPlaceholder;
	private float aTextShaderStrength;
	private float aChannelTextSizeNormal, aChannelTextSizeSmall, aLabelTextSizeNormal, aLabelTextSizeSmall;
	/**
	 * aTmpWidth is the width the cached title layout belongs to; aTmpHeight is the height
	 * calculate wants, which onDraw compares with the real height to decide on trimming.
	 */
	private int aTmpWidth, aTmpHeight;
	private TextStruct aDrawTitleStruct;
	private ChannelBoxStruct aDrawChannelStruct, aDrawChannelLabelStruct;
	private Shader aDrawTitleShader, aTrimShader;
	/**
	 * Set by calculate: the time baseline, the offset for the first title line and the baseline of
	 * the extras row.
	 */
	private float aDrawTimeLeft, aDrawTimeTop, aDrawTitleTopShift, aDrawExtraTop;
	private boolean aDrawExtraCalculated;
	private String aDrawTime;

	private boolean aPinStreaming, aIsStreamPlaceholder;
	private int aPinTime, aPinRating, aPinChannelId;
	private String aPinTitle, aPinChannel, aPinChannelLabel;


	public DetailTitleExtraView(final Context pContext) { this(pContext, null); }


	public DetailTitleExtraView(final Context pContext, final AttributeSet pAttrs) { this(pContext, pAttrs, 0); }


	public DetailTitleExtraView(final Context pContext, final AttributeSet pAttrs, final int pDefStyleAttr)
	{
		super(pContext, pAttrs, pDefStyleAttr);
		aIsStreamPlaceholder = false;

		aTextPaintLargeBold = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		aTextPaintLargeBold.setTypeface(TypefaceCache.getAssetTypeface(pContext, "verdana", Typeface.BOLD));
		aTextPaintLargeBold.setColor(0xFF132D44);
		aTextPaintNormal = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(pContext, "verdana", Typeface.NORMAL));
		aTextPaintNormal.setColor(0xFF132D44);

		aTextPaintChannel = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		aTextPaintChannel.setTypeface(TypefaceCache.getAssetTypeface(pContext, "verdana", Typeface.NORMAL));
		aTextPaintChannel.setColor(0xFFFFFFFF);

		aTextPaintChannelLabel = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		aTextPaintChannelLabel.setTypeface(TypefaceCache.getAssetTypeface(pContext, "verdana", Typeface.NORMAL));
		aTextPaintChannelLabel.setColor(0xFFFFFFFF);

		// Math.max works on floats and the cast truncates afterwards, e.g. density 2 gives max(1,
		// 2.67) = 2, padding 12 and a full width of 26.
		aSeparatorWidth = (int) Math.max(1, 1.3333334f * this.getResources().getDisplayMetrics().density);
		aSeparatorPadding = (int) (6 * this.getResources().getDisplayMetrics().density);
		aSeparatorWidthFull = aSeparatorWidth + 2 * aSeparatorPadding;

		aDrawExtraRating = this.getResources().getDrawable(R.drawable.ic_rating_12dp);
		aColorShaderStreamPlaceholder = ResourcesCompat.getColor(this.getResources(), R.color.shader_stream_placeholder, null);

		// update sizes
		updateSizes(GlobalTextScaleService.getTextScale(pContext));
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		GlobalTextScaleService.registerObserver(this);
		// The scale may have changed while detached, when no observer was registered, so sizes are
		// refreshed here.
		updateSizes(GlobalTextScaleService.getTextScale(this.getContext()));
	}


	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		GlobalTextScaleService.unregisterObserver(this);
	}


	@Override
	public void onGlobalTextScaleChanged(final float pScale)
	{
		updateSizes(pScale);
		// reset fields and shaders
		clearCalculated();
		// as fixed size could be changed by text size, so the layout
		this.requestLayout();
	}


	/**
	 * Drops every derived draw value so the next calculate rebuilds it; channel structs are
	 * discarded because they hold sizes passed at construction, while the title struct is kept and
	 * only cleared.
	 */
	private void clearCalculated()
	{
		if (aDrawTitleStruct != null) aDrawTitleStruct.clear();
		aDrawChannelStruct = aDrawChannelLabelStruct = null;
		aDrawExtraCalculated = false;
		aDrawTime = null;
		aDrawTitleShader = aTrimShader = null;
	}


	/**
	 * Everything scales with density times text scale, e.g. density 2 and scale 1.5 give a 48px
	 * title, 42px normal text, a 180x156 box and aBoxPad int(4.5) = 4.
	 */
	private void updateSizes(final float pScale)
	{
		DisplayMetrics aMetrics = this.getResources().getDisplayMetrics();

		aTextShaderStrength = 20 * aMetrics.density * pScale;

		aTextPaintLargeBold.setTextSize(16 * aMetrics.density * pScale);
		// The channel name's normal size is kept equal to the normal text size.
		aTextPaintNormal.setTextSize(aChannelTextSizeNormal = (14 * aMetrics.density * pScale));

		aChannelTextSizeSmall = 10 * aMetrics.density * pScale;
		aLabelTextSizeNormal = 12 * aMetrics.density * pScale;
		aLabelTextSizeSmall = 8 * aMetrics.density * pScale;

		aBoxWidth = (int) (60 * aMetrics.density * pScale);
		aBoxHeight = (int) (52 * aMetrics.density * pScale);

		aBoxTitleSpaceWidth = (int) (6 * aMetrics.density * pScale);
		aBoxPad = (int) (1.5f * aMetrics.density * pScale);

		// Only the border ignores the text scale; density 2 gives int(1.5) = 1.
		aBorderHeight = (int) Math.max(1, 0.75f * aMetrics.density);

		clearCalculated();
	}


	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// reset cache for shaders
		if (w != oldw) aDrawTitleShader = null;
		// The title fade depends on horizontal positions and so on width, the trim fade on
		// vertical positions and aYTrim and so on height.
		if (h != oldh) aTrimShader = null;
	}


	@Override
	protected void onDraw(final Canvas pCanvas)
	{
		// Runs on every draw but only rebuilds cached parts that were cleared.
		calculate(this.getWidth());

		final int aLeft = this.getPaddingLeft(), aSpace = this.getPaddingTop();
		final int aTitleLeft = aLeft + aBoxWidth + aBoxTitleSpaceWidth;
		final int aTitleWidth = this.getWidth() - aTitleLeft - this.getPaddingRight();

		// E.g. a wanted height of 200 in a 180px view gives -20; aIsTrimming is only true when the
		// view sits exactly at its minimum height.
		int aYTrim = this.getHeight() - aTmpHeight; // negative, if we need to trim
		boolean aIsTrimming = (aYTrim != 0) && (getMinimumHeightCompat() == this.getHeight());


		// channel box...
		// upper half
		pCanvas.save();
		// The box is split at aBoxHeight / 2 with integer division, so an odd height gives the
		// lower half the extra pixel.
		pCanvas.clipRect(aLeft, aSpace, aLeft + aBoxWidth, aSpace + aBoxHeight / 2);
		pCanvas.drawColor(0xFFD20059);
		pCanvas.restore();
		// lower half
		pCanvas.save();
		pCanvas.clipRect(aLeft, aSpace + aBoxHeight / 2, aLeft + aBoxWidth, aSpace + aBoxHeight);
		pCanvas.drawColor(0xFF132D44);
		pCanvas.restore();


		// Streams show the channel name above and its label below; other broadcasts show the time
		// above and the channel name below.
		if (aPinStreaming)
		{
			if ((aDrawChannelStruct != null) && (aDrawChannelStruct.getLineCount() > 0))
			{
				pCanvas.save();
				pCanvas.translate(aLeft, aSpace);
				aDrawChannelStruct.drawText(pCanvas, aTextPaintChannel);
				pCanvas.restore();
			}
			if ((aDrawChannelLabelStruct != null) && (aDrawChannelLabelStruct.getLineCount() > 0))
			{
				pCanvas.save();
				pCanvas.translate(aLeft, aSpace + aBoxHeight / 2.f);
				aDrawChannelLabelStruct.drawText(pCanvas, aTextPaintChannelLabel);
				pCanvas.restore();
			}
		}
		else
		{
			// ... draw time
			if (aDrawTime != null)
			{
				// The paint is shared with the extras row, so its dark color is restored right
				// after the time is drawn.
				aTextPaintNormal.setColor(0xFFFFFFFF);
				pCanvas.drawText(aDrawTime, aDrawTimeLeft, aDrawTimeTop, aTextPaintNormal);
				aTextPaintNormal.setColor(0xFF132D44);
			}

			// ... draw channel name
			if ((aDrawChannelStruct != null) && (aDrawChannelStruct.getLineCount() > 0))
			{
				pCanvas.save();
				pCanvas.translate(aLeft, aSpace + aBoxHeight / 2.f);
				aDrawChannelStruct.drawText(pCanvas, aTextPaintChannel);
				pCanvas.restore();
			}
		}

		// draw title...
		if ((aDrawTitleStruct != null) && (aDrawTitleStruct.getLineCount() > 0))
		{
			// The extras row takes one line, so with extras the title keeps two lines before any
			// trimming, without them three.
			final boolean aHasExtras = aDrawExtraCalculated && (Helper.selectNotNull(aPinExtras) != null);
			final int aCount = aDrawTitleStruct.getLineCount();
			// A line index past the kept lines gets the vertical fade when content is short of
			// height; when at minimum height the last kept line gets a horizontal fade if more
			// lines follow and the loop stops after it. Other lines draw with no shader.
			for (int i = 0; i < aCount; i++)
			{
				// reduce title lines, if view to small
				if ((aYTrim < 0) && ((aHasExtras && (i == 2)) || (!aHasExtras && (i == 3))))
				{
					// first we shift all texts
					// but we need shader for last line
					if (aTrimShader == null)
					{
						// FIXME: must depends on line height
						aTrimShader = new LinearGradient(0, aDrawExtraTop + aYTrim + aTextPaintNormal.ascent() - aTextShaderStrength + Math.max(aTextShaderStrength + aYTrim, 0), 0, aDrawExtraTop + aYTrim + aTextPaintNormal.ascent(), aTextPaintLargeBold.getColor(), aTextPaintLargeBold.getColor() & 0xFFFFFF, Shader.TileMode.CLAMP);
					}

					// The gradient ends at the ascent of the shifted extras row and runs from
					// opaque to the same color with zero alpha; with strength 40 and aYTrim -20 it
					// spans max(20, 0) less, i.e. 20px, while at aYTrim -60 the full 40px.
					aTextPaintLargeBold.setShader(aTrimShader);
				}
				else if ((aIsTrimming && ((aHasExtras && (i == 1) && (aCount > 2)) || (!aHasExtras && (i == 2) && (aCount > 3)))))
				{
					// Fades the tail of the last kept line over twice the shader strength, ending
					// at that line's text width.
					if (aDrawTitleShader == null)
					{
						// FIXME: should depends on letter size
						aDrawTitleShader = new LinearGradient(aTitleLeft + aDrawTitleStruct.getTextLineWidth(i, aTextPaintLargeBold) - aTextShaderStrength * 2, 0, aTitleLeft + aDrawTitleStruct.getTextLineWidth(i, aTextPaintLargeBold), 0, aTextPaintLargeBold.getColor(), aTextPaintLargeBold.getColor() & 0xFFFFFF, Shader.TileMode.CLAMP);
					}

					aTextPaintLargeBold.setShader(aDrawTitleShader);
				}
				// also shift first title line, if view not high enough, but we need to change shader only
				else if (((i == 0) && (aYTrim < 0)) || (aYTrim >= 0))
				{
					// The paint is shared across lines, so a shader from an earlier line has to be
					// removed.
					aTextPaintLargeBold.setShader(null);
				}

				// Baseline of line i is the top shift less the ascent plus i font spacings; it
				// does not move with aYTrim.
				aDrawTitleStruct.drawLine(pCanvas, aTitleLeft, aDrawTitleTopShift - aTextPaintLargeBold.ascent() + aTextPaintLargeBold.getFontSpacing() * i, i, aTextPaintLargeBold);

				if (aIsTrimming && ((aHasExtras && (i == 1)) || (!aHasExtras && (i == 2)))) break; // stop drawing other lines next is seperator
			}
		}

		// draw extras (if fits)
		if (aDrawExtraCalculated)
		{
			// Running x cursor for the extras row, starting at the title column.
			int aFinalWidth = aTitleLeft;
			boolean aNeedSeparator = false;
			// Separators span from the top of the text (baseline plus ascent plus descent) down to
			// the baseline, shifted by aYTrim like the text.
			float aSeparatorTop = aDrawExtraTop + aTextPaintNormal.ascent() + aTextPaintNormal.descent() + aYTrim, aSeparatorBottom = aDrawExtraTop + aYTrim;
			final int aWidthParam = aSeparatorWidthFull;

			for (int i = 0; i < aPinExtras.length; i++)
			{
				// Fits when the extra plus any separator ends inside the title column; e.g.
				// titleLeft 132, width 300, cursor 332, extra 80: 80 + 332 + 26 - 132 = 306 > 300,
				// so it is skipped, yet a later shorter extra may still fit.
				if ((aPinExtras[i] != null) && (aDrawExtraWidths[i] + aFinalWidth + (aNeedSeparator ? aWidthParam : 0) - aTitleLeft <= aTitleWidth))
				{
					// draw separator
					if (aNeedSeparator)
					{
						final int aLeftStart = aFinalWidth + aSeparatorPadding;
						pCanvas.save();
						pCanvas.clipRect(aLeftStart, aSeparatorTop, aLeftStart + aSeparatorWidth, aSeparatorBottom);
						pCanvas.drawColor(0xFFBABABA);
						pCanvas.restore();
						// The cursor moves past the padding, bar and padding, i.e.
						// aSeparatorWidthFull.
						aFinalWidth = aLeftStart + aSeparatorPadding + aSeparatorWidth;
					}

					// draw extra text
					pCanvas.drawText(aPinExtras[i], aFinalWidth, aDrawExtraTop + aYTrim, aTextPaintNormal);
					aFinalWidth += aDrawExtraWidths[i];
					aNeedSeparator = true;
				}
			}

			// Same fit test, using the drawable bounds set in calculate.
			if ((aPinRating > 0) && (aDrawExtraRating.getBounds().width() + aFinalWidth + (aNeedSeparator ? aWidthParam : 0) - aTitleLeft <= aTitleWidth))
			{
				// draw separator
				if (aNeedSeparator)
				{
					final int aLeftStart = aFinalWidth + aSeparatorPadding;
					pCanvas.save();
					pCanvas.clipRect(aLeftStart, aSeparatorTop, aLeftStart + aSeparatorWidth, aSeparatorBottom);
					pCanvas.drawColor(0xFFBABABA);
					pCanvas.restore();
					aFinalWidth = aLeftStart + aSeparatorPadding + aSeparatorWidth;
				}

				pCanvas.save();
				// Shifts so the icon's bottom edge sits on the extras baseline.
				pCanvas.translate(aFinalWidth, aDrawExtraTop  - aDrawExtraRating.getIntrinsicHeight() + aYTrim);
				aDrawExtraRating.draw(pCanvas);
				pCanvas.restore();
			}
		}

		// draw boarder
		pCanvas.save();
		// Full view width, ignoring padding, along the bottom aBorderHeight pixels.
		pCanvas.clipRect(0, this.getHeight() - aBorderHeight, this.getWidth(), this.getHeight());
		pCanvas.drawColor(0xFFBABABA);
		pCanvas.restore();

		// stream placeholder overlay
		if (aIsStreamPlaceholder)
		{
			pCanvas.save();
			// Covers everything drawn above when the broadcast is a placeholder.
			pCanvas.drawColor(aColorShaderStreamPlaceholder);
			pCanvas.restore();
		}
	}


	/**
	 * Each cached part is rebuilt only when reset; aMaxLineEnd tracks the lowest y used so far and
	 * ends as the base for aTmpHeight.
	 */
	private void calculate(final int pWidth)
	{
		float aMaxLineEnd = this.getPaddingTop();
		final int aSpace = this.getPaddingTop();
		final int aBottomSpace = this.getPaddingBottom() + aBorderHeight;

		// update width
		if (aTmpWidth != pWidth)
		{
			// A new width invalidates the title wrapping and which extras fit.
			aTmpWidth = pWidth;
			if (aDrawTitleStruct != null) aDrawTitleStruct.clear();
			aDrawExtraCalculated = false;
		}


		// update time string
		if ((aPinTime != 0) && (aDrawTime == null))
		{
			aDrawTime = BroadcastNG.getNormalizedTimeString(aPinTime);
			aTextPaintNormal.getTextBounds(aDrawTime, 0, aDrawTime.length(), aTmpRect);
			// Centers the time's ink box in the upper box half; e.g. a 120x104 box and 60x20
			// bounds put the left at padding + 30 minus the bearing and the baseline at (52 - 20)
			// / 2 + 20 = 36 below the top padding.
			aDrawTimeLeft = this.getPaddingLeft() + (aBoxWidth - aTmpRect.width()) / 2.f - aTmpRect.left;
			aDrawTimeTop = (aBoxHeight / 2.f - aTmpRect.height()) / 2.f + aTmpRect.height() + aMaxLineEnd;
		}

		// update channel
		if (aPinChannel != null)
		{
			// A negative line count is taken as not yet laid out.
			if ((aDrawChannelStruct == null) || (aDrawChannelStruct.getLineCount() < 0))
			{
				if (aDrawChannelStruct == null) aDrawChannelStruct = new ChannelBoxStruct(aChannelTextSizeNormal, aChannelTextSizeSmall, aBoxWidth, aBoxHeight / 2.f, aBoxPad, aTextShaderStrength, CHANNEL_LINE_HEIGHT_MULTIPLIER);
				aDrawChannelStruct.update(aPinChannel, aTextPaintChannel);
			}
		}

		// One exact channel name and label pair gets the channel's small size for its label and a
		// flag passed to the label layout.
		final boolean aIsSkyTicket = "Entertainment".equalsIgnoreCase(aPinChannelLabel) && "Sky Ticket".equalsIgnoreCase(aPinChannel);

		if (aPinChannelLabel != null)
		{
			if ((aDrawChannelLabelStruct == null) || (aDrawChannelLabelStruct.getLineCount() < 0))
			{
				if (aDrawChannelLabelStruct == null) aDrawChannelLabelStruct = new ChannelBoxStruct(aLabelTextSizeNormal, aIsSkyTicket ? aChannelTextSizeSmall : aLabelTextSizeSmall, aBoxWidth, aBoxHeight / 2.f, aBoxPad, aTextShaderStrength, CHANNEL_LINE_HEIGHT_MULTIPLIER);
				aDrawChannelLabelStruct.update(aPinChannelLabel, aTextPaintChannelLabel, aIsSkyTicket);
			}
		}

		// update title
		if (aPinTitle != null)
		{
			if ((aDrawTitleStruct == null) || (aDrawTitleStruct.getLineCount() < 0))
			{
				if (aDrawTitleStruct == null) aDrawTitleStruct = new TextStruct();
				// Wraps to the title column: view width minus both paddings, the box and the gap.
				aDrawTitleStruct.update(aPinTitle, pWidth - this.getPaddingLeft() - this.getPaddingRight() - aBoxWidth - aBoxTitleSpaceWidth, Integer.MAX_VALUE, false, 0, aTextPaintLargeBold);
			}

			if (aDrawTitleStruct.getLineCount() > 0)
			{
				// we need our text bounds with font metrics
				aTextPaintLargeBold.getFontMetrics(aTmpMetrics);
				aDrawTitleStruct.getTextBounds(0, aTextPaintLargeBold, aTmpRect);

				// Moves the first line so the top of its ink, not the font's top, meets the top
				// padding.
				aDrawTitleTopShift = aTmpMetrics.top - aTmpRect.top + aMaxLineEnd;
				// set first position for extra text
				aDrawExtraTop = aTextPaintLargeBold.getFontSpacing() * 0.98f * aDrawTitleStruct.getLineCount() + aDrawTitleTopShift + -aTmpMetrics.ascent;

				// now move end position about title height
				aMaxLineEnd += aTmpMetrics.top - aTmpRect.top - aTmpMetrics.ascent + aTextPaintLargeBold.getFontSpacing() * 0.98f * (aDrawTitleStruct.getLineCount() - 1);
			}
			else aDrawExtraTop = aMaxLineEnd - aTextPaintNormal.ascent();
		}
		// set first position for extra text
		else aDrawExtraTop = aMaxLineEnd - aTextPaintNormal.ascent();

		// create extras text
		if (!aDrawExtraCalculated)
		{
			boolean aCalculatedHeight = false;

			// calculate text bound width
			for (int i = 0; i < aPinExtras.length; i++)
			{
				if (aPinExtras[i] != null)
				{
					aTextPaintNormal.getTextBounds(aPinExtras[i], 0, aPinExtras[i].length(), aTmpRect);
					aDrawExtraWidths[i] = aTmpRect.width();
					aCalculatedHeight = true;
				}
			}

			// create rating drawable
			if (aPinRating > 0)
			{
				aDrawExtraRating.setLevel(aPinRating);
				aDrawExtraRating.setBounds(0, 0, aDrawExtraRating.getIntrinsicWidth(), aDrawExtraRating.getIntrinsicHeight());
				aCalculatedHeight = true;
			}
			else aDrawExtraRating.setBounds(0, 0, 0, 0);

			// Only a present extra or rating makes the extras row count toward the height.
			if (aCalculatedHeight) aMaxLineEnd = aDrawExtraTop;

			aDrawExtraCalculated = true;
		}
		else if ((aPinRating > 0) || (Helper.selectNotNull(aPinExtras) != null))
		{
			aMaxLineEnd = aDrawExtraTop;
		}

		// E.g. box 104, top padding 8, bottom padding 8 and border 1 give at least 121;
		// aMaxLineEnd 150.2 gives ceil(159.2) = 160.
		aTmpHeight = Math.max(aBoxHeight + aSpace + aBottomSpace, (int) Math.ceil(aMaxLineEnd + aBottomSpace));
	}


	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// With no width limit no title can be wrapped, so only the box plus padding is reported.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) this.setMeasuredDimension(this.getDefaultSize(this.getPaddingLeft() + this.getPaddingRight() + aBoxWidth + aBoxTitleSpaceWidth, widthMeasureSpec), this.getDefaultSize(this.getPaddingTop() + this.getPaddingBottom() + aBoxHeight, heightMeasureSpec));
		else
		{
			calculate(MeasureSpec.getSize(widthMeasureSpec));
			// Android's getDefaultSize returns aTmpHeight only for an unspecified height spec;
			// under AT_MOST or EXACTLY it returns the spec size.
			this.setMeasuredDimension(aTmpWidth, this.getDefaultSize(aTmpHeight, heightMeasureSpec));
		}
	}


	@Override
	public void setBroadcast(final BroadcastNG pBroadcast)
	{
		// aInvalidate asks only for a redraw, aLayout for a recalculation that may change the
		// height.
		boolean aInvalidate = false, aLayout = false;

		if (pBroadcast == null)
		{
			// Clearing asks for a redraw only if something was shown before.
			aInvalidate = (aPinTitle != null) || (aPinExtras[0] != null) || (aPinExtras[1] != null) || (aPinExtras[2] != null) || (aPinRating != 0) || (aPinTime != 0) || (aPinChannel != null) || (aPinChannelId != -1);
			aPinTitle = null;
			aDrawTitleStruct = null;
			aPinExtras[0] = aPinExtras[1] = aPinExtras[2] = null;
			aPinRating = 0;
			aPinTime = 0;
			aPinChannel = aPinChannelLabel = null;
			aPinChannelId = -1;
			aDrawChannelStruct = aDrawChannelLabelStruct = null;
			aDrawTime = null;

			aIsStreamPlaceholder = false;
		}
		else
		{
			final boolean aWasStreaming = aPinStreaming, aWasPlaceholder = aIsStreamPlaceholder;
			// A stream not in flatrate is shown with the placeholder overlay, as are placeholders
			// themselves.
			aIsStreamPlaceholder = pBroadcast.isStreamPlaceHolder() || (pBroadcast.isStreamBroadcast() && !pBroadcast.isStreamInFlatrate());
			if ((aWasStreaming != pBroadcast.isStreamBroadcast()) || (aWasPlaceholder != aIsStreamPlaceholder)) aInvalidate = true;

			if ((aPinStreaming = pBroadcast.isStreamBroadcast()))
			{
				// Streams show no time, so a pinned time is dropped.
				if (aPinTime != 0)
				{
					aInvalidate = true;
					aPinTime = 0;
					aDrawTime = null;
				}
			}
			else if (aPinTime != pBroadcast.time)
			{
				aInvalidate = true;
				aPinTime = pBroadcast.time;
				aDrawTime = null;
			}

			if (aPinChannelId != pBroadcast.channelId)
			{
				aInvalidate = true;
				aPinChannelId = pBroadcast.channelId;
				// channel may be unknown
				Channel aChannel = AbstractSession.getChannelById(pBroadcast.channelId);
				// An unknown channel id leaves both names null, so the box halves stay empty.
				aPinChannel = aChannel != null ? aChannel.getName() : null;
				aPinChannelLabel = aChannel != null ? aChannel.label : null;
				aDrawChannelStruct = aDrawChannelLabelStruct = null;
			}

			if (!TextUtils.equals(aPinTitle, pBroadcast.getCleanTitle()))
			{
				aLayout = true;
				aPinTitle = pBroadcast.getCleanTitle();
				if (aDrawTitleStruct != null) aDrawTitleStruct.clear();
				aDrawTitleShader = null;
			}

			if (!TextUtils.equals(aPinExtras[0], pBroadcast.genre))
			{
				aLayout = aInvalidate = true;
				aPinExtras[0] = pBroadcast.genre;
				aDrawExtraCalculated = false;
			}

			if (!TextUtils.equals(aPinExtras[1], pBroadcast.getCountryClean()))
			{
				aLayout = aInvalidate = true;
				aPinExtras[1] = pBroadcast.getCountryClean();
				aDrawExtraCalculated = false;
			}

			if (!TextUtils.equals(aPinExtras[2], pBroadcast.year))
			{
				aLayout = aInvalidate = true;
				aPinExtras[2] = pBroadcast.year;
				aDrawExtraCalculated = false;
			}

			// the lower three flag bits hold the rating
			if (aPinRating != (pBroadcast.flags & 7))
			{
				aLayout = aInvalidate = true;
				aPinRating = pBroadcast.flags & 7;
				aDrawExtraCalculated = false;
			}
		}


		if (aLayout)
		{
			// With no width yet, nothing is calculated here; the next measure pass calls
			// calculate. A new layout is only requested when the wanted height actually changed.
			if (this.getWidth() > 0)
			{
				int aLastHeight = aTmpHeight;
				calculate(this.getWidth());
				if (aLastHeight != aTmpHeight) this.requestLayout();
				else invalidate();
			}
		}
		else if (aInvalidate) invalidate();
	}


	@Override
	public int getMinimumHeightCompat()
	{
		// Box plus vertical padding plus border; onDraw compares the real height with this to
		// start trimming.
		return aBoxHeight + this.getPaddingTop() + this.getPaddingBottom() + aBorderHeight;
	}


	@Override
	public int getMinimumWidthCompat()
	{
		return 0;
	}
}
