/*
 * A list row that shows one broadcast. After inflation it finds its child views, and update()
 * pushes a broadcast into them. Depending on whether the time progress applies, update() loads the
 * picture into either the main image view or a second image view through ImageTarget loaders. The
 * bound broadcast id, with Long.MIN_VALUE meaning none, drives the selected state from
 * WatchItemManager and whether clicks reach the OnBroadcastClickListener. Attaching rebuilds the
 * loaders from the remembered URL and channel and registers the watch observer again; detaching
 * revokes the loaders and unregisters the observers.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.gong.base.R;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.ui.GlobalStallUpdateService;
import de.evlator.ui.util.AbstractImageTarget;

public class ListingBroadcastItemView extends ConstraintLayout
{
	private        ImageView                    aImageView;
	private        ImageView                    aImageView2;
	private        ListingBroadcastInfoView     aInfoView;
	private        ListingBroadcastTimeProgressView aTimeView;
	private        ListingBroadcastTimeSinceView    aSinceView;
	private        View                         aShaderPlaceholder;
	private        OnBroadcastClickListener     aOnBroadcastClickListener;
	private        ImageTarget                  aTmpTarget;
	private        ImageTarget                  aTmpTarget2;
	private        StallListener                aStallListener;

	/**
	 * Long.MIN_VALUE is the sentinel for no bound broadcast; while it holds, the row is not
	 * clickable and is never selected.
	 */
	private        long                         aBroadcastId = Long.MIN_VALUE;
	/**
	 * Created lazily and kept across rebinds and detaching; it is dropped only when highlighting
	 * is disabled.
	 */
	private        WatchItemDataObserver        aWatchItemObserver;
	private        boolean                      aWatchItemHighlightEnabled = true;

	/**
	 * The URL and channel from the last update are kept so onAttachedToWindow can rebuild loaders
	 * after a detach revoked them; channel 0 means no channel.
	 */
	private        String                       aImageUrl;
	private        int                          aChannelId;

	public ListingBroadcastItemView(final Context pContext)
	{
		this(pContext, null);
	}

	public ListingBroadcastItemView(final Context pContext, final AttributeSet pAttrs)
	{
		this(pContext, pAttrs, 0);
	}

	public ListingBroadcastItemView(final Context pContext, final AttributeSet pAttrs, final int pDefStyleAttr)
	{
		super(pContext, pAttrs, pDefStyleAttr);
		
		// Clickability is provisional here; refreshClickable turns it off when no broadcast or
		// listener is present.
		setClickable(true);
		setLongClickable(true);
	}

	@Override
	protected void onFinishInflate()
	{
		// A missing or wrongly typed child leaves its field null, and every later use of that
		// field is skipped.
		final View aView1 = findViewById(R.id.image);
		
		if ((aView1 != null) && (aView1 instanceof ImageView))
		{
			aImageView = (ImageView)aView1;
		}
		
		aImageView2 = findViewById(evlator.klack.phone.R.id.image2);
		
		final View aView2 = findViewById(R.id.text);
		
		if ((aView2 != null) && (aView2 instanceof ListingBroadcastInfoView))
		{
			aInfoView = (ListingBroadcastInfoView)aView2;
		}

		final View aView3 = findViewById(R.id.time);

		if ((aView3 != null) && (aView3 instanceof ListingBroadcastTimeProgressView))
		{
			aTimeView = (ListingBroadcastTimeProgressView)aView3;
			// The progress view gets the main image view before any update() call reaches it.
			aTimeView.setImageView(aImageView);
		}

		final View aView4 = findViewById(evlator.klack.phone.R.id.since);
		
		if ((aView4 != null) && (aView4 instanceof ListingBroadcastTimeSinceView))
		{
			aSinceView = (ListingBroadcastTimeSinceView)aView4;
		}
		
		aShaderPlaceholder = findViewById(evlator.klack.phone.R.id.shader_placeholder);
		
		super.onFinishInflate();
	}
	
	public void update(final BroadcastNG pBroadcast, final int pChannelId, final long pActionMask, final int pActionIndex, final String pDateTime, final boolean pGroupHeader)
	{
		// Decides which of the two image views is visible; when both exist, exactly one is shown.
		final boolean aUseTimeImage = ListingBroadcastTimeProgressView.showTimeProgress(pBroadcast);
		
		if (aImageView != null)
		{
			aImageUrl = (pBroadcast == null) ? null : pBroadcast.image;
			
			// Example: a broadcast with channelId 0 in a row passed channel 7 uses 7; with no
			// broadcast, a group header uses 0, so no channel image is loaded.
			if (pBroadcast == null)
			{
				aChannelId = pGroupHeader ? 0 : pChannelId;
			}
			else if (pBroadcast.channelId == 0)
			{
				aChannelId = pChannelId;
			}
			else
			{
				aChannelId = pBroadcast.channelId;
			}

			// A loader for the same URL and channel is kept, so rebinding the same content does
			// not restart the load.
			if ((aTmpTarget != null) && (aTmpTarget.equals(aImageUrl, aChannelId) == false))
			{
				aTmpTarget.revoke();
				aTmpTarget = null;
			}
			
			if (aTmpTarget == null)
			{
				// A new loader is made only if there is a URL or a channel to load and the time
				// image applies; any remaining loader is triggered on every update.
				if (((aImageUrl != null) || (aChannelId != 0)) && (aUseTimeImage == true))
				{
					aTmpTarget = new ImageTarget(aImageView, aImageUrl, aChannelId);
				}
			}

			if (aTmpTarget != null)
			{
				aTmpTarget.trigger();
			}

			aImageView.setVisibility(aUseTimeImage ? View.VISIBLE : View.GONE);
		}
		
		if (aImageView2 != null)
		{
			// Mirrors the main image, but a new loader is created only when the time image does
			// not apply.
			if ((aTmpTarget2 != null) && (aTmpTarget2.equals(aImageUrl, aChannelId) == false))
			{
				aTmpTarget2.revoke();
				aTmpTarget2 = null;
			}
			
			if (aTmpTarget2 == null)
			{
				if (((aImageUrl != null) || (aChannelId != 0)) && (aUseTimeImage == false))
				{
					aTmpTarget2 = new ImageTarget(aImageView2, aImageUrl, aChannelId);
				}
			}

			if (aTmpTarget2 != null)
			{
				aTmpTarget2.trigger();
			}

			aImageView2.setVisibility(aUseTimeImage ? View.GONE : View.VISIBLE);
		}

		if (aTimeView != null)
		{
			aTimeView.setBroadcast(pBroadcast);
		}

		if (aSinceView != null)
		{
			aSinceView.setBroadcast(pBroadcast);
		}
		
		if (aInfoView != null)
		{
			aInfoView.update(pBroadcast, pChannelId, pActionMask, pActionIndex, pDateTime, pGroupHeader);
		}
		
		final long aBroadcastId = (pBroadcast == null) ? Long.MIN_VALUE : pBroadcast.id;
		
		// Registration changes only at the edges: from none to a broadcast it registers, and from
		// a broadcast to none it unregisters. Example: ids MIN to 42 registers; 42 to 43 only
		// re-reads the selection; 43 to MIN unregisters and clears the selection.
		if (this.aBroadcastId != aBroadcastId)
		{
			if (aWatchItemHighlightEnabled == true)
			{
				if (this.aBroadcastId == Long.MIN_VALUE)
				{
					if (aWatchItemObserver == null)
					{
						aWatchItemObserver = new WatchItemDataObserver();
					}

					WatchItemManager.registerObserver(aWatchItemObserver);
				}
				else if (aBroadcastId == Long.MIN_VALUE)
				{
					if (aWatchItemObserver != null)
					{
						WatchItemManager.unregisterObserver(aWatchItemObserver);
					}
				}

				setSelected((aBroadcastId == Long.MIN_VALUE) ? false : WatchItemManager.hasItem(aBroadcastId));
			}
			
			// Stored even with highlighting off, so that enabling it later can register for this
			// id.
			this.aBroadcastId = aBroadcastId;
		}

		if (aShaderPlaceholder != null)
		{
			// Shown for stream placeholders and for stream broadcasts outside the flatrate; hidden
			// when there is no broadcast.
			aShaderPlaceholder.setVisibility(((pBroadcast != null) && ((pBroadcast.isStreamPlaceHolder() == true) || ((pBroadcast.isStreamBroadcast() == true) && (pBroadcast.isStreamInFlatrate() == false)))) ? View.VISIBLE : View.GONE);
		}
		
		// Must run after the id is stored, since refreshClickable reads it.
		refreshClickable();
	}

	public void setOverWidth(final int pOverWidth)
	{
		if (aInfoView != null)
		{
			aInfoView.setOverWidth(pOverWidth);
		}
	}

	/**
	 * Acts only on a real change. With a broadcast bound, enabling registers and reads the
	 * selection, while disabling unregisters, drops the observer and clears the selection. Without
	 * one, only the flag changes and update() registers later.
	 */
	public void setWatchItemHighlightEnabled(final boolean pEnable)
	{
		if (aWatchItemHighlightEnabled != pEnable)
		{
			aWatchItemHighlightEnabled = pEnable;
			
			if (aBroadcastId != Long.MIN_VALUE)
			{
				if (pEnable == true)
				{
					if (aWatchItemObserver == null)
					{
						aWatchItemObserver = new WatchItemDataObserver();
					}

					WatchItemManager.registerObserver(aWatchItemObserver);
					setSelected(WatchItemManager.hasItem(aBroadcastId));
				}
				else
				{
					if (aWatchItemObserver != null)
					{
						WatchItemManager.unregisterObserver(aWatchItemObserver);
						aWatchItemObserver = null;
					}

					setSelected(false);
				}
			}
		}
	}

	public void setAfterItemEnabled(final boolean pAfterItemEnabled)
	{
		if (aInfoView != null)
		{
			aInfoView.setAfterItemEnabled(pAfterItemEnabled);
		}
	}

	public void setOnBroadcastClickListener(final OnBroadcastClickListener pOnBroadcastClickListener)
	{
		aOnBroadcastClickListener = pOnBroadcastClickListener;
		
		if (aInfoView != null)
		{
			aInfoView.setOnBroadcastClickListener(pOnBroadcastClickListener);
		}

		refreshClickable();
	}
	
	/**
	 * Clickable only when both a broadcast and a listener are present.
	 */
	private void refreshClickable()
	{
		if ((aBroadcastId == Long.MIN_VALUE) || (aOnBroadcastClickListener == null))
		{
			setClickable(false);
			setLongClickable(false);
		}
		else
		{
			setClickable(true);
			setLongClickable(true);
		}
	}

	@Override
	public boolean performClick()
	{
		// The listener's return value decides the outcome, and the click sound plays only on true.
		// The finally block sends the accessibility click even when the listener returns false or
		// throws.
		if ((aBroadcastId != Long.MIN_VALUE) && (aOnBroadcastClickListener != null))
		{
			try
			{
				if (aOnBroadcastClickListener.onBroadcastClicked(aBroadcastId, null, this) == true)
				{
					playSoundEffect(SoundEffectConstants.CLICK);

					return true;
				}
			}
			finally
			{
				sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			
			return false;
		}
		else
		{
			return super.performClick();
		}
	}

	@Override
	public boolean performLongClick()
	{
		// The accessibility event is sent before the listener runs. On success, the parent is
		// asked not to intercept further touch events.
		if ((aBroadcastId != Long.MIN_VALUE) && (aOnBroadcastClickListener != null))
		{
			sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);

			if (aOnBroadcastClickListener.onBroadcastLongClicked(aBroadcastId, null, this) == true)
			{
	            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				requestDisallowInterceptTouchEvent(true);

				return true;
			}
			
			return false;
		}
		else
		{
			return super.performLongClick();
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Loaders are always new here because detaching nulled them. The visibility set by the
		// last update stays as it was.
		if ((aImageView != null) && ((aImageUrl != null) || (aChannelId != 0)))
		{
			aTmpTarget = new ImageTarget(aImageView, aImageUrl, aChannelId);
			aTmpTarget.trigger();
		}

		if ((aImageView2 != null) && ((aImageUrl != null) || (aChannelId != 0)))
		{
			aTmpTarget2 = new ImageTarget(aImageView2, aImageUrl, aChannelId);
			aTmpTarget2.trigger();
		}

		// Detaching unregistered the watch item observer. A bound broadcast registers it again and
		// re-reads the selection, which may have changed meanwhile.
		if ((aWatchItemObserver != null) && (aBroadcastId != Long.MIN_VALUE) && (aWatchItemHighlightEnabled == true))
		{
			WatchItemManager.registerObserver(aWatchItemObserver);
			setSelected(WatchItemManager.hasItem(aBroadcastId));
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The observer object is kept so attaching can register it again. The loaders are revoked
		// and nulled so that update or attach create fresh ones.
		if (aStallListener != null)
		{
			GlobalStallUpdateService.unregisterStallUpdateListener(aStallListener);
		}

		if (aWatchItemObserver != null)
		{
			WatchItemManager.unregisterObserver(aWatchItemObserver);
		}
		
		if (aTmpTarget != null)
		{
			aTmpTarget.revoke();
			aTmpTarget = null;
		}

		if (aTmpTarget2 != null)
		{
			aTmpTarget2.revoke();
			aTmpTarget2 = null;
		}
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Passes the fast-only flag to the main image loader only and reloads it.
	 */
	private class StallListener implements GlobalStallUpdateService.IStallUpdateListener
	{
		@Override
		public void onStallUpdateChanged(final boolean pFastOnly)
		{
			if (aTmpTarget != null)
			{
				aTmpTarget.setFastOnly(pFastOnly);
				aTmpTarget.trigger();
			}
		}
	}
	
	/**
	 * Each loader tags its ImageView with itself, so the newest loader for a view owns it.
	 * Callbacks from an older loader see a different tag and revoke themselves instead of drawing.
	 */
	private static class ImageTarget extends AbstractImageTarget
	{
		private final ImageView imageView;
	
		protected ImageTarget(final ImageView pImageView, final String pImageUrl, final int pChannelId)
		{
			super(pImageView.getContext(), pImageUrl, null, pChannelId, 1, null);
		
			imageView = pImageView;
			imageView.setTag(ImageTarget.this);
		}
	
		@Override
		protected void onImageBitmap(final Bitmap pBitmap, final boolean pFastOnly)
		{
			if (imageView.getTag() != this)
			{
				revoke();
			}
			else
			{
				// A program image is cropped to fill the view, while a channel logo below is
				// fitted whole.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(pBitmap);
			}
		}
	
		@Override
		protected void onChannelBitmap(final Bitmap pBitmap, final boolean pFastOnly)
		{
			if (imageView.getTag() != this)
			{
				revoke();
			}
			else
			{
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(pBitmap);
			}
		}
	
		@Override
		protected void onRevokeBitmap()
		{
			// Clears the image and tag only while this loader still owns the view, so revoking a
			// stale loader cannot blank a newer one's image.
			if (imageView.getTag() != this)
			{
				return;
			}
			else
			{
				imageView.setImageDrawable(null);
				imageView.setTag(null);
			}
		}
	}	

	private class WatchItemDataObserver implements WatchItemManager.WatchItemObserver
	{
		@Override
		public void onWatchItemsChanged()
		{
			// Recomputes the selection for whichever id is bound when the watch items change.
			setSelected((aBroadcastId == Long.MIN_VALUE) ? false : WatchItemManager.hasItem(aBroadcastId));
		}
	}
}
