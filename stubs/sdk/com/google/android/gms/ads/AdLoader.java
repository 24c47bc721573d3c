// Stand-in for the Google Mobile Ads SDK's native ad loader. No ad server is reached: each request
// is answered on the main thread through the listeners given to the builder, with a plain ad made
// from the request (a headline naming the ad unit and a solid placeholder image as icon and image).
// A request without an ad unit id fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class AdLoader {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final Context mContext;
	private final String mAdUnitId;
	private final NativeAd.OnNativeAdLoadedListener mNativeListener;
	private final AdListener mAdListener;

	private AdLoader(Builder builder) {
		mContext = builder.mContext.getApplicationContext();
		mAdUnitId = builder.mAdUnitId;
		mNativeListener = builder.mNativeListener;
		mAdListener = builder.mAdListener;
	}

	/**
	 * The request is never read in this stub; the answer depends only on the ad unit id.
	 */
	public void loadAd(final AdRequest request) {
		sHandler.post(() -> {
			if (TextUtils.isEmpty(mAdUnitId)) {
				if (mAdListener != null) mAdListener.onAdFailedToLoad(new LoadAdError("no ad unit id"));
				return;
			}
			final Uri image = placeholderImage();
			if (mNativeListener != null) mNativeListener.onNativeAdLoaded(new PlainNativeAd("Anzeige " + mAdUnitId, image));
			if (mAdListener != null) mAdListener.onAdLoaded();
		});
	}

	private Uri placeholderImage() {
		final File file = new File(mContext.getCacheDir(), "gam_placeholder.png");
		if (!file.exists()) {
			final Bitmap bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(0x9E, 0xA7, 0xB0));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Throwable t) {
				return null;
			}
		}
		return Uri.fromFile(file);
	}

	private static final class PlainNativeAd extends NativeAd {

		private final String mHeadline;
		private final Image mImage;

		PlainNativeAd(String headline, final Uri image) {
			mHeadline = headline;
			mImage = image == null ? null : new Image() {
				@Override
				public Uri getUri() {
					return image;
				}
			};
		}

		@Override
		public String getHeadline() {
			return mHeadline;
		}

		@Override
		public String getBody() {
			// getBody is always null in this stub, while the SDK returns the ad's body text when
			// the ad has one.
			return null;
		}

		@Override
		public Image getIcon() {
			return mImage;
		}

		@Override
		public List<Image> getImages() {
			return mImage == null ? Collections.emptyList() : Collections.singletonList(mImage);
		}

		@Override
		public void destroy() {
		}
	}

	public static final class Builder {

		private final Context mContext;
		private final String mAdUnitId;
		private NativeAd.OnNativeAdLoadedListener mNativeListener;
		private AdListener mAdListener;

		public Builder(Context context, String adUnitId) {
			mContext = context;
			mAdUnitId = adUnitId;
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
			mNativeListener = listener;
			return this;
		}

		public Builder withAdListener(AdListener listener) {
			mAdListener = listener;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
