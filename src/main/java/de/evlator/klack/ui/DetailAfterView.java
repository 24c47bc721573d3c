/*
 * Shows the broadcast that follows a given one as a fixed-height row: an image column on the left,
 * then a headline with channel name and time range, the title in bold, and an extras line with
 * genre, country, year and a rating drawable. Both setBroadcast methods and the detail-data
 * callbacks funnel into the private setBroadcast, which stores the shown values, drops the cached
 * drawing results that depend on them and shows, redraws or hides the view. onDraw first runs
 * calculate, which lazily rebuilds the cached strings, shaders and drawable bounds that
 * clearCalculated resets after size or text-scale changes. Detail loading via BroadcastDataNG and
 * image loading via ImageTarget are subscribed only while the view is attached to a window.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.TypefaceCache;

import java.util.Calendar;
import java.util.Locale;

import evlator.klack.phone.R;

/**
 * Listens to detail loading of the following broadcast and to global text-scale changes, both
 * registered only between onAttachedToWindow and onDetachedFromWindow.
 */
public class DetailAfterView extends View implements IBroadcastDataNGListener, GlobalTextScaleService.IGlobalTextScaleObserver
{
	private final TextPaint aTextPaintNormal = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
	private final TextPaint aTextPaintBold;
	private final Drawable aRatingDrawable;

	/**
	 * Values currently shown; setBroadcast compares the strings by reference, so an equal text in
	 * a new String instance still counts as a change.
	 */
	private int aPinTime;
	private int aPinTimeEnd;
	private int aPinChannelId;
	private String aPinChannel;
	private String aPinTitle;
	private String aPinGenre;
	private String aPinCountry;
	private String aPinYear;
	private int aPinRating;
	private String aPinImage;
	/**
	 * Long.MIN_VALUE marks that no broadcast is shown and no detail request exists.
	 */
	private long aBroadcastId = Long.MIN_VALUE;
	/**
	 * Detail request for aBroadcastId; listener and factory queue are attached to it only while
	 * aWindowAttached is true.
	 */
	private BroadcastDataNG aData;
	/**
	 * True between a start or update callback and a done or failed callback; while set,
	 * setBroadcast revokes any image target and creates none.
	 */
	private boolean aDataLoading;

	private ImageTarget aImageTarget;

	/**
	 * Layout metrics from updateSizes, all scaled by display density and text scale.
	 */
	private int aViewHeight;
	private int aViewWidth;
	private int aImageWidth;
	private float aTextPadSize;
	private float aTextShaderStrength;
	private float aDrawHeadLineBulletWidth;
	private float aTextLeft;
	private float aTextTop;
	private float aTextPadExtraRating;

	/**
	 * Room for text to the right of the image column, set in onSizeChanged.
	 */
	private int aTextLongWidth;
	private String aDrawHeadLine;
	/**
	 * Count of leading headline characters (channel plus separator) drawn in the first color; the
	 * rest is drawn in the second color.
	 */
	private int aDrawHeadLineBold;
	/**
	 * X offset of the time part relative to aTextLeft; NaN means the headline holds only the
	 * channel name.
	 */
	private float aDrawHeadLineNormalX;
	private LinearGradient aDrawHeadLineBoldShader;
	private String aDrawTitle;
	private Shader aDrawTitleShader;
	private String aDrawExtra;
	/**
	 * NaN marks the extras line as not yet computed, even when it ends up with no text.
	 */
	private float aDrawExtraRatingX;

	private boolean aWindowAttached;

	public DetailAfterView(final Context context)
	{
		this(context, null);
	}

	public DetailAfterView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public DetailAfterView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	/**
	 * The view starts GONE and only becomes visible once setBroadcast has a time or title to show.
	 */
	public DetailAfterView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr);
		this.aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(context, "verdana", Typeface.NORMAL));
		this.aTextPaintNormal.setColor(0xFF132D44);
		this.aTextPaintBold = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
		this.aTextPaintBold.setTypeface(TypefaceCache.getAssetTypeface(context, "verdana", Typeface.BOLD));
		this.aTextPaintBold.setColor(0xFF132D44);
		this.aRatingDrawable = ContextCompat.getDrawable(context, R.drawable.ic_rating);
		this.updateSizes(GlobalTextScaleService.getTextScale(context));
		this.setVisibility(View.GONE);
	}

	/**
	 * updateSizes changes aViewHeight, so a new layout pass is requested for onMeasure to pick it
	 * up.
	 */
	@Override
	public void onGlobalTextScaleChanged(final float aScale)
	{
		this.updateSizes(aScale);
		this.clearCalculated(false);
		this.requestLayout();
	}

	/**
	 * Emptying the image bounds makes calculate fit the image again; the other fields set to null
	 * or NaN are rebuilt on the next draw.
	 */
	private void clearCalculated(final boolean aBroadcastChanged)
	{
		this.aDrawHeadLine = null;
		this.aDrawHeadLineBoldShader = null;
		if (this.aImageTarget != null && this.aImageTarget.drawable != null)
			this.aImageTarget.drawable.getBounds().setEmpty();
		this.aDrawTitle = null;
		this.aDrawTitleShader = null;
		this.aDrawExtra = null;
		this.aDrawExtraRatingX = Float.NaN;
	}

	@Override
	protected void onSizeChanged(final int aWidth, final int aHeight, final int aOldWidth, final int aOldHeight)
	{
		super.onSizeChanged(aWidth, aHeight, aOldWidth, aOldHeight);
		this.aViewWidth = aWidth;
		// Example with density 2 and scale 1: image column 192 px, padding 16 px, so a 720 px wide
		// view leaves 720 - 192 - 32 = 496 px for text.
		this.aTextLongWidth = (int)(aWidth - this.aImageWidth - (2 * this.aTextPadSize));
		this.clearCalculated(false);
	}

	@Override
	protected void onMeasure(final int aWidthMeasureSpec, final int aHeightMeasureSpec)
	{
		// updateSizes sets aViewHeight
		this.setMeasuredDimension(getDefaultSize(this.getSuggestedMinimumWidth(), aWidthMeasureSpec), resolveSize(this.aViewHeight, aHeightMeasureSpec));
	}

	/**
	 * Example with density 2 and scale 1.5: text size 42 px, row height 210 px, image column 96 *
	 * 2 * min(1.5, 1) = 192 px, so the image column never grows past scale 1. aTextTop lifts the
	 * headline 2.5 dp (scaled) above the padding line.
	 */
	private void updateSizes(final float aScale)
	{
		final float aDensity = this.getResources().getDisplayMetrics().density;
		this.aTextPaintNormal.setTextSize(14.0f * aDensity * aScale);
		this.aTextPaintBold.setTextSize(14.0f * aDensity * aScale);
		this.aViewHeight = (int)(70.0f * aDensity * aScale);
		this.aImageWidth = (int)(96.0f * aDensity * Math.min(aScale, 1.0f));
		this.aTextPadSize = 8.0f * aDensity * aScale;
		this.aTextShaderStrength = 20.0f * aDensity * aScale;
		this.aDrawHeadLineBulletWidth = this.aTextPaintBold.measureText("\u30FB");
		this.aTextLeft = this.aImageWidth + this.aTextPadSize;
		this.aTextTop = this.aTextPadSize - 2.5f * aDensity * aScale;
		this.aTextPadExtraRating = 3.0f * aDensity * aScale;
		this.clearCalculated(false);
	}

	public int getTime()
	{
		// Returns -1 after the view was cleared with no broadcast.
		return this.aPinTime;
	}

	public int getChannelId()
	{
		return this.aPinChannelId;
	}

	public long getBroadcastId()
	{
		return this.aBroadcastId;
	}

	/**
	 * With no broadcast or no following one the view is cleared. If the loaded details already
	 * belong to the following broadcast, their full values are used, keeping the low three flag
	 * bits as rating level. Otherwise only the after-fields of the given broadcast are known:
	 * start time, its channel and the cleaned title, with end time 0 so no end time is shown.
	 */
	public void setBroadcast(final BroadcastNG aBroadcast)
	{
		if ((aBroadcast == null) || (aBroadcast.afterId == Long.MIN_VALUE))
			this.setBroadcast(Long.MIN_VALUE, 0, 0, 0, null, null, null, null, 0, null);
		else if ((this.aData != null) && (this.aData.broadcastId == aBroadcast.afterId) && (this.aData.broadcast != null))
			this.setBroadcast(this.aData.broadcastId, this.aData.broadcast.time, this.aData.broadcast.timeEnd, this.aData.broadcast.channelId, this.aData.broadcast.getCleanTitle(), this.aData.broadcast.genre, this.aData.broadcast.country, this.aData.broadcast.year, this.aData.broadcast.flags & 7, this.aData.broadcast.image);
		else
			this.setBroadcast(aBroadcast.afterId, aBroadcast.afterTime, 0, aBroadcast.channelId, aBroadcast.getCleanAfterTitle(), null, null, null, 0, null);
	}

	private void setBroadcast(final long aBroadcastId, int aTime, final int aTimeEnd, int aChannelId, String aTitle, String aGenre, String aCountry, String aYear, int aRating, String aImage)
	{
		boolean aChanged = false;

		// A new id releases the old request; listener and queue entry are removed only when
		// attached, since only then were they added.
		if (this.aBroadcastId != aBroadcastId)
		{
			if (this.aData != null)
			{
				if (this.aWindowAttached)
				{
					this.aData.removeListener(this);
					BroadcastFactoryNG.remove(this.aData);
				}
				this.aData = null;
			}

			this.aBroadcastId = aBroadcastId;
			if (aBroadcastId == Long.MIN_VALUE)
			{
				// no broadcast: reset all displayed values
				aTime = -1;
				aTitle = null;
				aGenre = null;
				aCountry = null;
				aYear = null;
				aImage = null;
				aChannelId = 0;
				aRating = 0;
			}
			else
			{
				this.aData = BroadcastDataNG.obtainDetails(aBroadcastId, 0, aTime, false);
				// When not attached, onAttachedToWindow subscribes and enqueues this request
				// later.
				if (this.aWindowAttached)
				{
					this.aData.addListener(this);
					BroadcastFactoryNG.enqueue(this.aData);
				}
			}
		}

		if ((this.aPinTime != aTime) || (this.aPinTimeEnd != aTimeEnd))
		{
			this.aPinTime = aTime;
			this.aPinTimeEnd = aTimeEnd;
			this.aDrawHeadLine = null;
			aChanged = true;
		}

		if (this.aPinTitle != aTitle)
		{
			this.aPinTitle = aTitle;
			this.aDrawTitle = null;
			aChanged = true;
		}

		if ((this.aPinRating != aRating) || (this.aPinGenre != aGenre) || (this.aPinCountry != aCountry) || (this.aPinYear != aYear))
		{
			this.aPinRating = aRating;
			this.aPinGenre = aGenre;
			this.aPinCountry = aCountry;
			this.aPinYear = aYear;
			this.aDrawExtra = null;
			this.aDrawExtraRatingX = Float.NaN;
			aChanged = true;
		}

		if (this.aPinImage != aImage)
		{
			this.aPinImage = aImage;
			aChanged = true;
		}

		if (this.aPinChannelId != aChannelId)
		{
			this.aPinChannelId = aChannelId;
			aChanged = true;
		}

		// The channel name is looked up on every call; a changed name only clears the headline and
		// does not set aChanged on its own.
		final Channel aChannel = AbstractSession.getChannelById(aChannelId);
		if (((aChannel == null) && (this.aPinChannel != null)) || ((aChannel != null) && (aChannel.getNameClean() != this.aPinChannel)))
		{
			this.aPinChannel = aChannel == null ? null : aChannel.getNameClean();
			this.aDrawHeadLine = null;
		}

		// The target is replaced when none exists, data is loading, the view is detached, or the
		// target does not match the image and channel; a new one is made only when not loading,
		// attached and there is an image or channel to load.
		if ((this.aImageTarget == null) || this.aDataLoading || !this.aWindowAttached || !this.aImageTarget.equals(aImage, aChannelId))
		{
			if (this.aImageTarget != null)
			{
				this.aImageTarget.revoke();
				this.aImageTarget = null;
			}
			if ((!this.aDataLoading) && this.aWindowAttached && ((aImage != null) || (aChannelId != 0)))
			{
				this.aImageTarget = new ImageTarget(this.getContext(), aImage, aChannelId);
				this.aImageTarget.trigger();
			}
		}

		if (aChanged)
			if ((aBroadcastId != 0) && (aBroadcastId != Long.MIN_VALUE) && ((aTime != 0) || (aTitle != null)))
			{
				if (this.getVisibility() == View.VISIBLE)
					this.invalidate();
				else
					this.setVisibility(View.VISIBLE);
			}
			else if (this.getVisibility() == View.VISIBLE)
				this.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds only the parts whose cache was cleared: headline, title shader, extras line with
	 * rating bounds, and image bounds.
	 */
	private void calculate()
	{
		if (((this.aPinTime != 0) || (this.aPinTimeEnd != 0) || (this.aPinChannel != null)) && (this.aDrawHeadLine == null))
		{
			// Builds channel, separator and time range; for a 5-character channel "Sport" at 20:15
			// to 21:45 the result is "Sport・20:15-21:45", with the separator at index 5.
			final StringBuilder aBuilder = new StringBuilder();

			if (this.aPinChannel != null)
				aBuilder.append(this.aPinChannel);

			if (this.aPinTime != 0)
			{
				if (this.aPinChannel != null)
					aBuilder.append('\u30FB');
				final Calendar aCalendar = Calendar.getInstance();
				// Times are seconds since the epoch, shown in the device's default time zone.
				aCalendar.setTimeInMillis(((long)this.aPinTime) * 1000L);
				aBuilder.append(String.format(Locale.GERMAN, "%02d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE)));
				// The end time is appended only when it is not before the start; an end of 0 from
				// after-only data skips it.
				if (this.aPinTimeEnd >= this.aPinTime)
				{
					aBuilder.append('-');
					aCalendar.setTimeInMillis(((long)this.aPinTimeEnd) * 1000L);
					aBuilder.append(String.format(Locale.GERMAN, "%02d:%02d", aCalendar.get(Calendar.HOUR_OF_DAY), aCalendar.get(Calendar.MINUTE)));
				}
			}

			if (this.aPinChannel != null)
				if (aBuilder.length() > this.aPinChannel.length())
				{
					// Width of the time part, everything after channel and separator; the channel
					// part gets what remains, e.g. 496 - 150 = 346 px.
					final float aChannelWidth = this.aTextPaintNormal.measureText(aBuilder, this.aPinChannel.length() + 1, aBuilder.length());
					// Counts how many characters of channel plus separator fit into the remaining
					// width.
					final int aChannelCount = this.aTextPaintNormal.breakText(aBuilder, 0, this.aPinChannel.length() + 1, true, this.aTextLongWidth - aChannelWidth, null);
					if (aChannelCount != this.aPinChannel.length() + 1)
					{
						// Part of the channel fits: the times are right-aligned at the text width,
						// the channel fades out just before the separator, and the separator stays
						// unshaded in front of the times.
						if (aChannelCount > 1)
						{
							this.aDrawHeadLine = aBuilder.toString().intern();
							this.aDrawHeadLineNormalX = this.aTextLongWidth - this.aTextPaintNormal.measureText(this.aDrawHeadLine, this.aPinChannel.length() + 1, this.aDrawHeadLine.length());
							this.aDrawHeadLineBoldShader = new LinearGradient(this.aTextLeft + this.aDrawHeadLineNormalX - this.aDrawHeadLineBulletWidth - this.aTextShaderStrength, 0.0f, this.aTextLeft + this.aDrawHeadLineNormalX - this.aDrawHeadLineBulletWidth, 0.0f, 0xFF132D44, 0x00132D44, TileMode.CLAMP);
							this.aDrawHeadLineBold = this.aPinChannel.length() + 1;
						}
						else
						{
							// At most one character would fit, so channel and separator are
							// dropped and only the times are drawn, starting at the left text
							// edge.
							aBuilder.delete(0, this.aPinChannel.length() + 1);
							this.aDrawHeadLine = aBuilder.toString().intern();
							this.aDrawHeadLineNormalX = 0.0f;
							this.aDrawHeadLineBoldShader = null;
							this.aDrawHeadLineBold = 0;
						}
					}
					else
					{
						// Everything fits: channel and separator take the first color and the
						// times follow right after them.
						this.aDrawHeadLine = aBuilder.toString().intern();
						this.aDrawHeadLineBold = aChannelCount;
						this.aDrawHeadLineNormalX = this.aTextPaintNormal.measureText(this.aDrawHeadLine, 0, aChannelCount);
						this.aDrawHeadLineBoldShader = null;
					}
				}
				else
				{
					// Channel without time: NaN in aDrawHeadLineNormalX suppresses the second
					// segment in onDraw, and a fade at the right edge is added only when the name
					// is wider than the text room.
					this.aDrawHeadLine = this.aPinChannel;
					this.aDrawHeadLineBold = this.aDrawHeadLine.length();
					this.aDrawHeadLineNormalX = Float.NaN;
					if (this.aTextPaintNormal.breakText(this.aPinChannel, true, this.aTextLongWidth, null) != this.aPinChannel.length())
						this.aDrawHeadLineBoldShader = new LinearGradient(this.aViewWidth - this.aTextPadSize - this.aTextShaderStrength, 0.0f, this.aViewWidth - this.aTextPadSize, 0.0f, 0xFF132D44, 0x00132D44, TileMode.CLAMP);
					else
						this.aDrawHeadLineBoldShader = null;
				}
			else
			{
				// No channel: the whole time range is drawn in the second color from the left text
				// edge.
				this.aDrawHeadLine = aBuilder.toString().intern();
				this.aDrawHeadLineBold = 0;
				this.aDrawHeadLineNormalX = 0.0f;
				this.aDrawHeadLineBoldShader = null;
			}
		}

		if ((this.aPinTitle != null) && (this.aDrawTitle == null))
		{
			// The title is never shortened; the CLAMP gradient keeps its transparent end color
			// beyond the right padding, so an overlong title fades out there.
			if (this.aTextPaintBold.measureText(this.aPinTitle) > this.aTextLongWidth)
				this.aDrawTitleShader = new LinearGradient(this.aViewWidth - this.aTextPadSize - this.aTextShaderStrength, 0.0f, this.aViewWidth - this.aTextPadSize, 0.0f, 0xFF132D44, 0x00132D44, TileMode.CLAMP);
			else
				this.aDrawTitleShader = null;
			this.aDrawTitle = this.aPinTitle;
		}

		if (((this.aPinGenre != null) || (this.aPinCountry != null) || (this.aPinYear != null) || (this.aPinRating > 0)) && (this.aDrawExtra == null) && Float.isNaN(this.aDrawExtraRatingX))
		{
			// Only a rating: it is placed at the left text edge.
			if ((this.aPinGenre == null) && (this.aPinCountry == null) && (this.aPinYear == null))
				this.aDrawExtraRatingX = 0.0f;
			else
			{
				// Builds "Genre, Country Year", e.g. "Drama, FR 1999", leaving out missing parts
				// and their separators.
				StringBuilder aExtra = new StringBuilder();

				if (this.aPinGenre != null)
					aExtra.append(this.aPinGenre);

				if ((this.aPinCountry != null) || (this.aPinYear != null))
				{
					if (this.aPinGenre != null)
						aExtra.append(", ");
					if (this.aPinCountry != null)
						aExtra.append(this.aPinCountry);
					if (this.aPinYear != null)
					{
						if (this.aPinCountry != null)
							aExtra.append(' ');
						aExtra.append(this.aPinYear);
					}
				}

				// When the line does not fit, the year is dropped first with its separator (a
				// space after a country, ", " after a genre only), then the country with its ", ",
				// and finally the whole line. Example: "Drama, FR 1999" (14 chars) with room for
				// 10 drops " 1999" to give "Drama, FR" (9 chars), which is kept.
				final int aExtraCount = this.aTextPaintNormal.breakText(aExtra, 0, aExtra.length(), true, this.aTextLongWidth, null);
				if (aExtraCount != aExtra.length())
					if (aExtraCount > 0)
					{
						if ((this.aPinYear != null) && (aExtra.length() > aExtraCount))
							aExtra.delete(aExtra.length() - this.aPinYear.length() - (this.aPinCountry == null ? (this.aPinGenre != null ? 2 : 0) : 1), aExtra.length());
						if ((this.aPinCountry != null) && (aExtra.length() > aExtraCount))
							aExtra.delete(aExtra.length() - this.aPinCountry.length() - (this.aPinGenre != null ? 2 : 0), aExtra.length());
						if ((this.aPinGenre != null) && (aExtra.length() > aExtraCount))
							aExtra = null;
					}
					else
						aExtra = null;

				if (aExtra != null)
				{
					this.aDrawExtra = aExtra.toString().intern();
					// The rating sits after the text with a small scaled gap.
					this.aDrawExtraRatingX = this.aTextPaintNormal.measureText(this.aDrawExtra) + this.aTextPadExtraRating;
				}
				else
					this.aDrawExtraRatingX = 0.0f;
			}

			// Level 0 hides the rating in onDraw; that happens when the drawable has no intrinsic
			// width or would run past the text room. Otherwise it is bottom-aligned on the padding
			// line.
			this.aRatingDrawable.setLevel(this.aPinRating);
			if ((this.aRatingDrawable.getIntrinsicWidth() <= 0) || (this.aRatingDrawable.getIntrinsicWidth() <= 0) || (this.aDrawExtraRatingX + this.aRatingDrawable.getIntrinsicWidth() > this.aTextLongWidth))
				this.aRatingDrawable.setLevel(0);
			else
				this.aRatingDrawable.setBounds((int)(this.aImageWidth + this.aTextPadSize + this.aDrawExtraRatingX), (int)(this.aViewHeight - this.aTextPadSize - this.aRatingDrawable.getIntrinsicHeight()), (int)(this.aImageWidth + this.aTextPadSize + this.aDrawExtraRatingX + this.aRatingDrawable.getIntrinsicWidth()), (int)(this.aViewHeight - this.aTextPadSize));
		}

		// Empty bounds mean the current image has not been placed yet, which is the case for a new
		// drawable and after clearCalculated.
		if ((this.aImageTarget != null) && (this.aImageTarget.drawable != null) && this.aImageTarget.drawable.getBounds().isEmpty())
		{
			this.aImageTarget.drawable.setCallback(null);
			final int aImageWidth = this.aImageTarget.drawable.getIntrinsicWidth();
			final int aImageHeight = this.aImageTarget.drawable.getIntrinsicHeight();
			// Channel images and other images use different scale helpers; the height minus 2
			// matches the 1 px top and bottom inset of the image clip in onDraw.
			final float aImageFit = this.aImageTarget.channel ? GraphicUtils.measureScale(this.aImageWidth, this.aViewHeight - 2, aImageWidth, aImageHeight) : GraphicUtils.measureScaleOverscan(this.aImageWidth, this.aViewHeight - 2, aImageWidth, aImageHeight);
			// The scaled image is at least as large as the column and centered in it, so the clip
			// crops any overhang evenly; e.g. 250 px wide in a 192 px column gives an offset of
			// -29.
			final int aImageSizeX = Math.max(this.aImageWidth, Math.round(aImageWidth * aImageFit));
			final int aImageSizeY = Math.max(this.aViewHeight, Math.round(aImageHeight * aImageFit));
			final int aImageOffsetX = (this.aImageWidth - aImageSizeX) / 2;
			final int aImageOffsetY = (this.aViewHeight - aImageSizeY) / 2;
			this.aImageTarget.drawable.setBounds(aImageOffsetX, aImageOffsetY, aImageOffsetX + aImageSizeX, aImageOffsetY + aImageSizeY);
			this.aImageTarget.drawable.setCallback(this);
		}
	}

	@Override
	protected void onDraw(final Canvas aCanvas)
	{
		super.onDraw(aCanvas);
		// Cached drawing values must exist before anything is drawn.
		this.calculate();
		final float aTextLeft = this.aTextLeft;
		final float aTextTop = this.aTextTop;

		aCanvas.save();
		aCanvas.clipRect(0, 0, this.aViewWidth, this.aViewHeight);
		aCanvas.drawColor(0xFFE9EDF0);
		aCanvas.restore();

		aCanvas.save();
		// The image column is filled first so a missing or loading image leaves a solid block.
		aCanvas.clipRect(0, 1, this.aImageWidth, this.aViewHeight - 1);
		aCanvas.drawColor(0xFF132D44);
		if ((this.aImageTarget != null) && (this.aImageTarget.drawable != null))
			this.aImageTarget.drawable.draw(aCanvas);
		aCanvas.restore();

		if (this.aDrawHeadLine != null)
		{
			if (this.aDrawHeadLineBold > 0)
			{
				this.aTextPaintNormal.setColor(0xFF132D44);
				if (this.aDrawHeadLineBoldShader != null)
				{
					this.aTextPaintNormal.setShader(this.aDrawHeadLineBoldShader);
					if (!Float.isNaN(this.aDrawHeadLineNormalX))
					{
						// The channel is drawn through the fade shader without the separator; the
						// shader is removed before the separator so it stays fully visible.
						aCanvas.drawText(this.aDrawHeadLine, 0, this.aDrawHeadLineBold - 1, aTextLeft, aTextTop - this.aTextPaintNormal.ascent(), this.aTextPaintNormal);
						this.aTextPaintNormal.setShader(null);
						aCanvas.drawText(this.aDrawHeadLine, this.aDrawHeadLineBold - 1, this.aDrawHeadLineBold, aTextLeft + this.aDrawHeadLineNormalX - this.aDrawHeadLineBulletWidth, aTextTop - this.aTextPaintNormal.ascent(), this.aTextPaintNormal);
					}
					else
					{
						aCanvas.drawText(this.aDrawHeadLine, 0, this.aDrawHeadLineBold, aTextLeft, aTextTop - this.aTextPaintNormal.ascent(), this.aTextPaintNormal);
						this.aTextPaintNormal.setShader(null);
					}
				}
				else
					aCanvas.drawText(this.aDrawHeadLine, 0, this.aDrawHeadLineBold, aTextLeft, aTextTop - this.aTextPaintNormal.ascent(), this.aTextPaintNormal);
			}
			// Switches to the second color for the times; the paint keeps that color afterwards.
			if (!Float.isNaN(this.aDrawHeadLineNormalX))
			{
				this.aTextPaintNormal.setColor(0xFFD20059);
				aCanvas.drawText(this.aDrawHeadLine, this.aDrawHeadLineBold, this.aDrawHeadLine.length(), aTextLeft + this.aDrawHeadLineNormalX, aTextTop - this.aTextPaintNormal.ascent(), this.aTextPaintNormal);
			}
		}

		if (this.aDrawTitle != null)
		{
			if (this.aDrawTitleShader != null)
				this.aTextPaintBold.setShader(this.aDrawTitleShader);
			// Centers one line of bold text vertically in the row.
			aCanvas.drawText(this.aDrawTitle, aTextLeft, (this.aViewHeight - this.aTextPaintBold.getFontSpacing()) / 2.0f - this.aTextPaintBold.ascent(), this.aTextPaintBold);
			if (this.aDrawTitleShader != null)
				this.aTextPaintBold.setShader(null);
		}

		if (this.aDrawExtra != null)
		{
			// Resets the color, since drawing the headline times leaves the paint in the second
			// color.
			this.aTextPaintNormal.setColor(0xFF132D44);
			aCanvas.drawText(this.aDrawExtra, aTextLeft, this.aViewHeight - this.aTextPadSize, this.aTextPaintNormal);
		}

		// NaN means no extras were computed; level 0 means the rating is hidden.
		if (!Float.isNaN(this.aDrawExtraRatingX) && (this.aRatingDrawable.getLevel() > 0))
			this.aRatingDrawable.draw(aCanvas);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.aWindowAttached = true;
		GlobalTextScaleService.registerObserver(this);
		// The text scale may have changed while detached, since the observer is unregistered then.
		this.updateSizes(GlobalTextScaleService.getTextScale(this.getContext()));
		if (this.aData != null)
		{
			this.aData.addListener(this);
			BroadcastFactoryNG.enqueue(this.aData);

			// When its done field is 1 the loaded details are applied at once.
			if (this.aData.done == 1)
				this.updateData();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		this.aWindowAttached = false;
		GlobalTextScaleService.unregisterObserver(this);
		if (this.aData != null)
		{
			this.aData.removeListener(this);
			BroadcastFactoryNG.remove(this.aData);
			// Cleared so that the next setBroadcast or attach may create an image target again.
			this.aDataLoading = false;
		}
		if (this.aImageTarget != null)
		{
			this.aImageTarget.revoke();
			this.aImageTarget = null;
		}
	}

	@Override
	protected boolean verifyDrawable(final Drawable aDrawable)
	{
		// Lets the image drawable's invalidations redraw this view.
		return ((this.aImageTarget != null) && (this.aImageTarget.drawable == aDrawable)) || super.verifyDrawable(aDrawable);
	}

	@Override
	public void onBroadcastDataStart(final BroadcastDataNG aData)
	{
		// Callbacks for any other request, e.g. one already replaced, are ignored.
		if (this.aData == aData)
		{
			this.aDataLoading = true;
			this.updateData();
		}
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG aData)
	{
		if (this.aData == aData)
		{
			this.aDataLoading = true;
			this.updateData();
		}
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG aData, final String aMessage, final int aStatus)
	{
		if (this.aData == aData)
		{
			this.aDataLoading = false;
			this.updateData();
		}
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG aData)
	{
		if (this.aData == aData)
		{
			this.aDataLoading = false;
			this.updateData();
		}
	}

	private void updateData()
	{
		// Does nothing until the details hold a broadcast; otherwise passes the same values as the
		// public setBroadcast does for loaded details.
		if (this.aData.broadcast != null)
			this.setBroadcast(this.aData.broadcastId, this.aData.broadcast.time, this.aData.broadcast.timeEnd, this.aData.broadcast.channelId, this.aData.broadcast.getCleanTitle(), this.aData.broadcast.genre, this.aData.broadcast.country, this.aData.broadcast.year, this.aData.broadcast.flags & 7, this.aData.broadcast.image);
	}

	/**
	 * Loads the image or channel bitmap for the row; channel tells calculate which scale helper to
	 * use.
	 */
	class ImageTarget extends AbstractImageTarget
	{
		private boolean channel;
		private Drawable drawable;

		protected ImageTarget(final Context aContext, final String aImage, final int aChannelId)
		{
			super(aContext, aImage, null, aChannelId, 1, null);
		}

		@Override
		protected void onImageBitmap(final Bitmap aBitmap, final boolean aFade)
		{
			// A target that was replaced in the meantime drops itself instead of drawing.
			if (DetailAfterView.this.aImageTarget != this)
			{
				this.revoke();
				return;
			}

			this.drawable = new BitmapDrawable(DetailAfterView.this.getResources(), aBitmap);
			this.drawable.setCallback(DetailAfterView.this);
			DetailAfterView.this.invalidate();
		}

		@Override
		protected void onChannelBitmap(final Bitmap aBitmap, final boolean aFade)
		{
			if (DetailAfterView.this.aImageTarget != this)
			{
				this.revoke();
				return;
			}

			this.channel = true;
			this.drawable = new BitmapDrawable(DetailAfterView.this.getResources(), aBitmap);
			this.drawable.setCallback(DetailAfterView.this);
			DetailAfterView.this.invalidate();
		}

		@Override
		protected void onRevokeBitmap()
		{
			// The view is redrawn only when this target is still the current one.
			if (this.drawable != null)
			{
				this.drawable.setCallback(null);
				this.drawable = null;
				if (DetailAfterView.this.aImageTarget == this)
					DetailAfterView.this.invalidate();
			}
		}
	}
}
