package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.GlobalStallUpdateService;

/**
 * Loads the image of a broadcast (or any image url) and/or the logo of a channel through Picasso
 * and hands the bitmaps to {@link #onImageBitmap} and {@link #onChannelBitmap}. Loading starts
 * with {@link #trigger()}; {@link #revoke()} ends the target for good: running loads are
 * cancelled and {@link #onRevokeBitmap()} lets the subclass drop what it shows.
 * <p>
 * The channel logo is loaded when there is no image url, when {@link #FLAG_CHANNEL_ALSO} is set,
 * or, with {@link #FLAG_CHANNEL_FALLBACK}, when the image cannot be loaded. While fast-only (see
 * {@link #setFastOnly}, taken from {@link GlobalStallUpdateService} at creation) only Picasso's
 * caches are asked; a load that misses them is repeated by the next trigger once fast-only ends.
 * The target is held strongly here, as Picasso keeps only a weak reference; callbacks come on the
 * main thread, possibly within trigger() when the bitmap is in memory.
 */
public abstract class AbstractImageTarget {

	/** Load the channel logo when the image cannot be loaded */
	public static final int FLAG_CHANNEL_FALLBACK = 1;
	/** Load the channel logo as well as the image */
	public static final int FLAG_CHANNEL_ALSO = 2;

	private static final int STATE_NONE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_DONE = 2;
	/** Missed the caches while fast-only; may be tried again */
	private static final int STATE_MISSED = 3;
	private static final int STATE_FAILED = 4;

	public final String imageUrl;
	public final int channelId;

	private final Object aTag;
	private final int aFlags;
	private final Transformation aTransformation;
	private final Load aImageLoad = new Load(false);
	private final Load aChannelLoad = new Load(true);
	private boolean aFastOnly;
	private boolean aRevoked;

	/**
	 * @param pContext        the context of the view the bitmaps are for
	 * @param pImageUrl       the image to load, may be null
	 * @param pTag            Picasso request tag (to pause or cancel requests by tag), may be null
	 * @param pChannelId      the channel whose logo may be loaded, 0 for none
	 * @param pFlags          {@link #FLAG_CHANNEL_FALLBACK}, {@link #FLAG_CHANNEL_ALSO}
	 * @param pTransformation applied to the loaded bitmaps, may be null
	 */
	protected AbstractImageTarget(Context pContext, String pImageUrl, Object pTag, int pChannelId, int pFlags, Transformation pTransformation) {
		imageUrl = TextUtils.isEmpty(pImageUrl) ? null : pImageUrl;
		aTag = pTag;
		channelId = pChannelId;
		aFlags = pFlags;
		aTransformation = pTransformation;
		aFastOnly = GlobalStallUpdateService.isStallUpdate();
	}

	/**
	 * The image has been loaded.
	 *
	 * @param pFromMemory true when it came from the memory cache (no need to fade it in)
	 */
	protected void onImageBitmap(Bitmap pBitmap, boolean pFromMemory) {
	}

	/**
	 * The channel logo has been loaded.
	 *
	 * @param pFromMemory true when it came from the memory cache
	 */
	protected void onChannelBitmap(Bitmap pBitmap, boolean pFromMemory) {
	}

	/**
	 * The target has been revoked; what it delivered must no longer be shown.
	 */
	protected abstract void onRevokeBitmap();

	public boolean equals(String pImageUrl, int pChannelId) {
		return TextUtils.equals(imageUrl, TextUtils.isEmpty(pImageUrl) ? null : pImageUrl) && channelId == pChannelId;
	}

	public void setFastOnly(boolean pFastOnly) {
		aFastOnly = pFastOnly;
	}

	/**
	 * Starts the loads that are due and not yet running or done. Does nothing once revoked.
	 */
	public void trigger() {
		if (aRevoked) {
			return;
		}
		if (imageUrl != null) {
			aImageLoad.start(imageUrl);
		}
		if (channelId != 0 && (imageUrl == null || (aFlags & FLAG_CHANNEL_ALSO) != 0
				|| ((aFlags & FLAG_CHANNEL_FALLBACK) != 0 && aImageLoad.state == STATE_FAILED))) {
			aChannelLoad.start(null);
		}
	}

	/**
	 * Cancels the loads and tells the subclass to drop the bitmaps. Only the first call counts.
	 */
	public void revoke() {
		if (aRevoked) {
			return;
		}
		aRevoked = true;
		aImageLoad.cancel();
		aChannelLoad.cancel();
		onRevokeBitmap();
	}

	private String getChannelImageUrl() {
		final Channel tChannel = AbstractSession.getChannelById(channelId);
		if (tChannel == null) {
			return null;
		}
		final String tUrl = tChannel.getImageFileName();
		return TextUtils.isEmpty(tUrl) ? null : tUrl;
	}

	private final class Load implements Target {

		private final boolean aChannel;
		int state = STATE_NONE;
		private boolean aFastOnlyLoad;

		Load(boolean pChannel) {
			aChannel = pChannel;
		}

		void start(String pUrl) {
			if (state != STATE_NONE && !(state == STATE_MISSED && !aFastOnly)) {
				return;
			}
			final String tUrl = aChannel ? getChannelImageUrl() : pUrl;
			if (tUrl == null) {
				state = STATE_FAILED;
				return;
			}
			state = STATE_LOADING;
			aFastOnlyLoad = aFastOnly;
			final RequestCreator tRequest = Picasso.get().load(tUrl);
			if (aFastOnlyLoad) {
				tRequest.networkPolicy(NetworkPolicy.OFFLINE);
			}
			if (aTag != null) {
				tRequest.tag(aTag);
			}
			if (aTransformation != null) {
				tRequest.transform(aTransformation);
			}
			tRequest.into(this);
		}

		void cancel() {
			if (state == STATE_LOADING) {
				Picasso.get().cancelRequest(this);
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap pBitmap, Picasso.LoadedFrom pFrom) {
			if (aRevoked) {
				return;
			}
			state = STATE_DONE;
			if (aChannel) {
				onChannelBitmap(pBitmap, pFrom == Picasso.LoadedFrom.MEMORY);
			} else {
				onImageBitmap(pBitmap, pFrom == Picasso.LoadedFrom.MEMORY);
			}
		}

		@Override
		public void onBitmapFailed(Exception pException, Drawable pErrorDrawable) {
			if (aRevoked) {
				return;
			}
			state = aFastOnlyLoad ? STATE_MISSED : STATE_FAILED;
			if (!aChannel && state == STATE_FAILED) {
				// may bring in the channel logo as fallback
				trigger();
			}
		}

		@Override
		public void onPrepareLoad(Drawable pPlaceHolderDrawable) {
		}
	}
}
