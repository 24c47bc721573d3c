/*
 * Shows one recommendation ad in a list row, using child views found after inflation. setAdData()
 * pushes the data into the info view, two text views, the badge and the images. It remembers the
 * last text in pin fields and the last image URL in each image view's tag, so unchanged parts are
 * skipped. Detaching and pauseAd() clear images and reset the seen flags. onAttachedToWindow() or
 * the next onDraw() then apply the stored data again.
 */
package de.evlator.klack.ui

import android.content.Context
import android.graphics.Canvas
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.gong.base.R
import de.evlator.ads.ITaboolaAdView
import de.evlator.ads.TaboolaAdData
import de.evlator.util.Helper

/**
 * [androidx.constraintlayout.widget.ConstraintLayout] based implementation of a listing native ad view.
 */
class TaboolaNativeAdViewListing @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), ITaboolaAdView {

	private var aViewInfo: NativeAdViewListingInfo? = null
	private var aViewImage: ImageView? = null
	private var aViewContainerImage: ImageView? = null
	private var aViewTextTop: TextView? = null
	private var aViewBody: TextView? = null
	private var aViewBadge: View? = null
	private var aViewForInteraction: View? = null
	private var aViewLabel: View? = null
	private var aViewRecommendationDisclosure: ImageView? = null
	/**
	 * Both flags are false after detach. onDraw uses them to re-apply the stored data when attach
	 * or setAdData has not run since.
	 */
	private var aWindowAttachSeen = false
	private var updateDataSeen = false
	private var aAdData: TaboolaAdData? = null
	private var aPinTextTop: String? = null
	private var aPinBody: String? = null

	override fun onFinishInflate() {
		super.onFinishInflate()

		// An as? cast leaves a field null when the id is missing or has another type, and every
		// later use skips null views.
		aViewInfo = findViewById<View>(R.id.text) as? NativeAdViewListingInfo
		aViewImage = findViewById<View>(R.id.image) as? ImageView
		aViewBody = findViewById<View>(R.id.title) as? TextView
		aViewTextTop = findViewById<View>(evlator.klack.phone.R.id.text_top) as? TextView
		aViewBadge = findViewById(evlator.klack.phone.R.id.native_ad_badge)

		aViewForInteraction = findViewById(evlator.klack.phone.R.id.view_interaction)
		// A null or blank onClickUrl makes the tap do nothing.
		aViewForInteraction?.setOnClickListener { view ->
			aAdData?.onClickUrl?.takeIf { it.isNotBlank() }?.let {
				Helper.onLinkClicked(view.context, it)
			}
		}
		aViewLabel = findViewById(evlator.klack.phone.R.id.widget_label_helper)
		// The label opens onTaboolaClickUrl instead, with the same blank check.
		aViewLabel?.setOnClickListener {
			(aAdData?.onTaboolaClickUrl?.takeIf { it.isNotBlank() })?.let { url ->
				Helper.onLinkClicked(it.context, url)
			}
		}
		aViewRecommendationDisclosure = findViewById<View>(evlator.klack.phone.R.id.recommendation_disclosure) as ImageView?
		aViewRecommendationDisclosure?.setOnClickListener { }
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		attach()
	}

	override fun onDetachedFromWindow() {
		// Pin fields are kept, so the text views keep their text. Image tags are cleared so the
		// next setAdData loads the images again.
		aWindowAttachSeen = false
		updateDataSeen = false
		Picasso.get().run {
			aViewContainerImage?.let { view ->
				cancelRequest(view)
				view.setImageDrawable(null)
				view.tag = null
				aViewContainerImage = null
			}
			aViewImage?.let { view ->
				cancelRequest(view)
				view.setImageDrawable(null)
				view.tag = null
			}
		}
		super.onDetachedFromWindow()
	}

	override fun computeScroll() {
		super.computeScroll()

		background?.let { background ->
			// copy the level of the item view's background directly inside the RecyclerView
			var current: ViewParent? = this
			while (current != null) {
				val parent = current.parent
				if (parent is RecyclerView) {
					(current as? View)?.background?.let { background.level = it.level }
					return
				}
				current = parent
			}
		}
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// Re-applies data when drawing happens again after detach or pauseAd without
		// onAttachedToWindow or resumeAd having run.
		if (!aWindowAttachSeen) attach()
		if (!updateDataSeen) setAdData(aAdData)
	}

	private fun attach() {
		aWindowAttachSeen = true
		setAdData(aAdData)
	}

	override fun setAdData(data: TaboolaAdData?) {
		updateDataSeen = true
		aAdData = data

		aViewInfo?.update(data)
		aViewTextTop?.let { view ->
			val tmpTextTop = data?.title
			if (!TextUtils.equals(aPinTextTop, tmpTextTop)) {
				aPinTextTop = tmpTextTop
				view.text = tmpTextTop
			}
		}
		aViewBody?.let { view ->
			val tmpBody = data?.body
			if (!TextUtils.equals(aPinBody, tmpBody)) {
				aPinBody = tmpBody
				view.text = tmpBody
			}
		}
		// The badge shows only while there is ad data.
		aViewBadge?.let { it.visibility = if (data != null) VISIBLE else GONE }
		checkImageViews()
		val url = data?.adImageUrl
		Picasso.get().run {
			aViewImage?.let { view ->
				if (!TextUtils.equals(view.tag as? String, url)) {
					cancelRequest(view)
					view.setImageDrawable(null)
					view.tag = url
					url?.takeIf { it.isNotBlank() }?.let { load(it).noFade().into(view) }
				}
			}

			aViewContainerImage?.let { view ->
				if (!TextUtils.equals(view.tag as? String, url)) {
					cancelRequest(view)
					view.setImageDrawable(null)
					view.tag = url

					url?.takeIf { it.isNotBlank() }?.let { load(it).noFade().into(view) }
				}
			}
		}
	}

	override fun resumeAd() {
		setAdData(aAdData)
	}

	override fun pauseAd() {
		// aAdData is kept and the pins are cleared, so resumeAd() or the next onDraw sets all text
		// and images again. The info view keeps its strings.
		updateDataSeen = false
		aViewTextTop?.text = null
		aPinTextTop = null
		aViewBody?.text = null
		aPinBody = null
		aViewBadge?.visibility = GONE
		Picasso.get().run {
			aViewImage?.let { view ->
				cancelRequest(view)
				view.setImageDrawable(null)
				view.tag = null
			}
			aViewContainerImage?.let { view ->
				cancelRequest(view)
				view.setImageDrawable(null)
				view.tag = null
			}
		}
	}

	override fun destroyAd() {
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		checkImageViews()
		// An AT_MOST width is turned into EXACTLY with the same size, so AT_MOST 1080 is measured
		// as exactly 1080 and the ad fills the offered width.
		super.onMeasure(if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY) else widthMeasureSpec, heightMeasureSpec)
	}

	private fun checkImageViews() {
		// With a container image present, the main image shows only while the container image is
		// gone. Without one, the main image is made visible.
		aViewContainerImage?.let {
			if (it.visibility == GONE) {
				aViewImage?.visibility = VISIBLE
			} else {
				aViewImage?.visibility = GONE
			}
		} ?: run {
			aViewImage?.visibility = VISIBLE
		}
	}
}
