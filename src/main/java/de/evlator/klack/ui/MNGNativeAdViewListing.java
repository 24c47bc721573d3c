/*
 * Binds native ad data into a list cell: an icon image, a custom-drawn info view and an ad badge
 * that shows only while data is bound. A touch listener given to setOnTouchListener is wrapped and
 * stored, and the wrapper is installed only while data is bound and the view is attached.
 * Detaching removes the wrapper and reattaching puts it back. The wrapper drops touches while the
 * bound ad reports it is not loaded. The child references taken in onFinishInflate must exist
 * before setMNGNativeAdData can update them. The badge's layout keeps the info view told how much
 * room to leave at the right of its header line.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltebex.R;
import com.soltebex.sdk.nativead.MNGNativeAd;

import de.evlator.gong.ads.IMNGNativeAdView;
import de.evlator.gong.ads.MNGNativeAdData;

public class MNGNativeAdViewListing extends FrameLayout implements IMNGNativeAdView
{
	private MNGNativeAdViewListingInfo aViewInfo;
	private ImageView aViewImage;
	
	private View aViewAdBadge;
	
	/**
	 * Holds the ad only while data is bound, so the touch wrapper can check its loaded state.
	 */
	private MNGNativeAd aMNGNativeAd;
	
	/**
	 * True while data is bound; the touch wrapper is installed only when this is set.
	 */
	private boolean aMNGAdSeen;
	/**
	 * Wraps the last non-null listener passed to setOnTouchListener and is kept across unbinding
	 * and detaching, so it can be installed again later.
	 */
	private OnTouchWrapperListener aOnTouchWrapperListener;
	
	public MNGNativeAdViewListing(final Context context)
	{
		super(context);
	}
	
	public MNGNativeAdViewListing(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MNGNativeAdViewListing(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		// Each child is kept only if it has the expected type; otherwise its field stays null and
		// later methods skip it.
		final View wImage = findViewById(R.id.image);
		if (wImage instanceof ImageView)
			aViewImage = (ImageView) wImage;
		
		final View wInfo = findViewById(R.id.text);
		if (wInfo instanceof MNGNativeAdViewListingInfo)
		{
			aViewInfo = (MNGNativeAdViewListingInfo) wInfo;
			
			// The badge is looked up only once the info view is found, because its layout listener
			// writes into the info view.
			aViewAdBadge = findViewById(evlator.klack.phone.R.id.native_ad_badge);
			if (aViewAdBadge != null)
			{
				aViewAdBadge.addOnLayoutChangeListener(new OnLayoutChangeListener()
				{
					@Override
					public void onLayoutChange(final View aViewAdBadge, final int aViewAdBadgeLeft, final int aViewAdBadgeTop, final int aViewAdBadgeRight, final int aViewAdBadgeBottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom)
					{
						// Reserves the span from the badge's left edge to its parent's right edge,
						// e.g. parent width 360 and badge left 300 give 60.
						aViewInfo.setPadSocialContextRight(((View) aViewAdBadge.getParent()).getWidth() - aViewAdBadgeLeft);
					}
					
				});
				// Hidden until setMNGNativeAdData binds non-null data.
				aViewAdBadge.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void computeScroll()
	{
		super.computeScroll();
		
		final Drawable background = getBackground();
		if (background != null)
		{
			// take over the background level of the ancestor sitting directly in the RecyclerView
			ViewParent wParent = this;
			// The walk starts at this view and stops at the ancestor whose parent is the
			// RecyclerView; if there is none, it runs out at null and leaves the level unchanged.
			while (wParent != null)
			{
				final ViewParent wParentOfParent = wParent.getParent();
				if (wParentOfParent instanceof RecyclerView)
				{
					if (wParent instanceof View)
					{
						final Drawable backgroundOfParent = ((View) wParent).getBackground();
						if (backgroundOfParent != null)
							background.setLevel(backgroundOfParent.getLevel());
					}
					break;
				}
				wParent = wParentOfParent;
			}
		}
	}
	
	@Override
	public void setMNGNativeAdData(final MNGNativeAdData data)
	{
		// The old icon is cleared on every bind, including unbinding, so a reused cell does not
		// show a stale image.
		if (aViewImage != null)
			aViewImage.setImageDrawable(null);
		if (aViewInfo != null)
			aViewInfo.update(data);
		
		if (aViewAdBadge != null)
			aViewAdBadge.setVisibility(data == null ? View.GONE : View.VISIBLE);
		
		aMNGNativeAd = (data == null ? null : data.mngNativeAd);
		aMNGAdSeen = (data != null);
		
		if (data == null)
		{
			// Calls super directly so the overridden setOnTouchListener does not drop the stored
			// wrapper.
			super.setOnTouchListener(null);
			setClickable(false);
		}
		else
		{
			super.setOnTouchListener(aOnTouchWrapperListener);
			// The view is clickable only when a wrapper exists to handle its touches.
			setClickable(aOnTouchWrapperListener != null);
		}
	}
	
	@Override
	public View getAdIconView()
	{
		return aViewImage;
	}
	
	@Override
	public ViewGroup getMediaContainer()
	{
		return null;
	}
	
	@Override
	public View getViewForInteraction()
	{
		return this;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Restores what onDetachedFromWindow removed, but only if data is still bound.
		if (aOnTouchWrapperListener != null && aMNGAdSeen)
		{
			super.setOnTouchListener(aOnTouchWrapperListener);
			setClickable(true);
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (aViewImage != null)
			aViewImage.setImageDrawable(null);
		
		// Uses super so the stored wrapper survives detaching and can be reinstalled.
		super.setOnTouchListener(null);
		setClickable(false);
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void setOnTouchListener(final OnTouchListener l)
	{
		// Compared by identity, so passing the same listener again keeps the existing wrapper.
		if (aOnTouchWrapperListener != null && aOnTouchWrapperListener.aOriginalOnTouchListener == l)
			// same listener
			return;
		if (l == null && aOnTouchWrapperListener == null)
			// same non-listener
			return;
		
		if (l == null)
		{
			aOnTouchWrapperListener = null;
			super.setOnTouchListener(null);
			setClickable(false);
			return;
		}
		
		// The new wrapper is installed now only if data is bound; otherwise setMNGNativeAdData
		// installs it on the next non-null bind.
		aOnTouchWrapperListener = new OnTouchWrapperListener(l);
		
		if (aMNGAdSeen)
		{
			super.setOnTouchListener(aOnTouchWrapperListener);
			setClickable(true);
		}
	}
	
	private class OnTouchWrapperListener implements View.OnTouchListener
	{
		private final View.OnTouchListener aOriginalOnTouchListener;
		
		private OnTouchWrapperListener(final View.OnTouchListener aOriginalOnTouchListener)
		{
			this.aOriginalOnTouchListener = aOriginalOnTouchListener;
		}
		
		@Override
		public boolean onTouch(final View v, final MotionEvent event)
		{
			// touches are not passed on while the ad is not loaded
			return (!(aMNGNativeAd != null && !aMNGNativeAd.isAdLoaded()) && aOriginalOnTouchListener.onTouch(v, event));
		}
	}
	
}
