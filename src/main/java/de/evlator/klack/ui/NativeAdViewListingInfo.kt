/*
 * Draws an ad's title and body straight onto the canvas instead of using child views. update()
 * stores both strings and drops their cached TextStruct layouts when they change. onDraw() builds
 * a layout for each non-null string from the current width and paints it at a fixed baseline.
 * Width changes, detaching and a new body padding also drop the cached layouts.
 */
package de.evlator.klack.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View

import de.evlator.ads.INativeAdData
import de.evlator.ui.util.TextStruct
import de.evlator.ui.util.TypefaceCache

import kotlin.math.max

class NativeAdViewListingInfo @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyleAttr) {

	/**
	 * Extra space kept free at the right of the body line only. Negative values count as zero when
	 * the width is computed.
	 */
	private var bodyRightPaddingExtra = 0
	private val aTypefaceBold = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.BOLD)
	private val aPaintGeneral = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
	private val aPaintTitle = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
	private val aBaselineHeader: Float
	private val aBaselineTitle: Float
	private val aFadeStrength: Float
	private val aPadLeft: Int
	private val aPadRight: Int
	private var aTmpTitleStruct: TextStruct? = null
	private var aTmpBodyStruct: TextStruct? = null
	private var aPinTitle: String? = null
	private var aPinBody: String? = null

	init {
		val density = context.resources.displayMetrics.density
		aPaintGeneral.textSize = CELL_FONTSIZE_PX * density
		aPaintGeneral.typeface = aTypefaceBold
		aPaintTitle.textSize = CELL_FONTSIZE_HEADER_PX * density
		aPaintTitle.typeface = aTypefaceBold
		aPaintTitle.color = 0xFF132D44.toInt()

		aBaselineHeader = LAYOUT_FULL_TITLE_HEADER_BASELINE_PX * density
		aBaselineTitle = LAYOUT_FULL_TITLE_TEXT_BASELINE_PX * density

		// Rounds 7 density-scaled units to whole pixels. For example, density 2.625 gives 18.375 +
		// 0.5 = 18.875, which truncates to 18.
		val padding = (7f * density + .5f).toInt()
		// XML padding is read once here, so later setPadding calls do not change the text insets.
		aPadLeft = paddingLeft + padding
		aPadRight = paddingRight + padding

		aFadeStrength = 20f * density
	}

	/**
	 * The body layout width depends on this value, so the cached body layout is dropped on any
	 * change.
	 */
	fun setBodyRightPaddingExtra(value: Int) {
		if (bodyRightPaddingExtra != value) {
			bodyRightPaddingExtra = value
			aTmpBodyStruct?.clear()
			invalidate()
		}
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so repeated calls with the same or missing data
	 * cause no redraw. Null data clears both strings, and onDraw then paints nothing.
	 */
	fun update(data: INativeAdData?) {
		var invalidate = false
		val tmpTitle = data?.adTitle
		if (!TextUtils.equals(aPinTitle, tmpTitle)) {
			aPinTitle = tmpTitle
			invalidate = true
			aTmpTitleStruct?.clear()
		}
		val tmpBody = data?.adBody
		if (!TextUtils.equals(aPinBody, tmpBody)) {
			aPinBody = tmpBody
			invalidate = true
			aTmpBodyStruct?.clear()
		}
		if (invalidate) invalidate()
	}

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		super.onSizeChanged(w, h, oldw, oldh)
		// Only width affects wrapping, so height-only changes keep the cached layouts.
		if (w != oldw) {
			clearImmediate()
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		clearImmediate()
	}

	private fun clearImmediate() {
		aTmpTitleStruct?.clear()
		aTmpBodyStruct?.clear()
	}

	override fun onDraw(canvas: Canvas) {
		val width = width

		aPinTitle?.let { aPinTitle ->
			if (aTmpTitleStruct == null || aTmpTitleStruct?.lineCount ?: 0 < 0) {
				if (aTmpTitleStruct == null) aTmpTitleStruct = TextStruct()
				aTmpTitleStruct?.update(aPinTitle, width - aPadLeft - aPadRight, 3, true, aFadeStrength, aPaintTitle)
			}
			canvas.run {
				save()
				translate(aPadLeft.toFloat(), aBaselineTitle)
				// Line spacing is the font's full height: descent minus the negative ascent.
				aTmpTitleStruct?.drawText(this, 0f, 0f, -aPaintTitle.ascent() + aPaintTitle.descent(), aPaintTitle)
				restore()
			}
		}

		aPinBody?.let { aPinBody ->
			aPaintGeneral.typeface = aTypefaceBold
			aPaintGeneral.color = 0xFF132D44.toInt()

			// The body gets one line, narrowed by the extra right padding. It sits at the 17-unit
			// baseline, above the title's 37-unit one.
			if (aTmpBodyStruct == null || aTmpBodyStruct?.lineCount ?: 0 < 0) {
				if (aTmpBodyStruct == null) aTmpBodyStruct = TextStruct()
				aTmpBodyStruct?.update(
					aPinBody, width - aPadLeft - aPadRight - max(0, bodyRightPaddingExtra),
					1, true, aFadeStrength, aPaintGeneral)
			}
			canvas.run {
				save()
				translate(aPadLeft.toFloat(), aBaselineHeader)
				aTmpBodyStruct?.drawText(this, 0f, 0f, -aPaintGeneral.ascent() + aPaintGeneral.descent(), aPaintGeneral)
				restore()
			}
		}
	}

	private companion object {
		/**
		 * All four values are multiplied by the display density in init.
		 */
		private const val CELL_FONTSIZE_PX = 11f
		private const val LAYOUT_FULL_TITLE_HEADER_BASELINE_PX = 17f
		private const val LAYOUT_FULL_TITLE_TEXT_BASELINE_PX = 37f
		private const val CELL_FONTSIZE_HEADER_PX = 14f
	}

}
