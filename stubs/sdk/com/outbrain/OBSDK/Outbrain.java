// Stand-in for the Outbrain SDK. No recommendation service is reached: each request is answered on
// the main thread through its listener with one plain recommendation made from the request (a
// title naming the widget, the page's host as source, and a solid placeholder image).
package com.outbrain.OBSDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.outbrain.OBSDK.Entities.OBRecommendation;
import com.outbrain.OBSDK.Entities.OBRecommendationsResponse;
import com.outbrain.OBSDK.Entities.OBThumbnail;
import com.outbrain.OBSDK.FetchRecommendations.OBRequest;
import com.outbrain.OBSDK.FetchRecommendations.RecommendationsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

public final class Outbrain {

	private static final int THUMBNAIL_SIZE = 200;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private static Context sContext;

	private Outbrain() {
	}

	public static void register(Context context, String partnerKey) throws OutbrainException {
		if (context == null || TextUtils.isEmpty(partnerKey)) throw new OutbrainException("context and partner key are required");
		sContext = context.getApplicationContext();
	}

	public static void setTestMode(boolean testMode) {
		// every recommendation of the stand-in is a test one
	}

	public static void fetchRecommendations(final OBRequest request, final RecommendationsListener listener) {
		sHandler.post(() -> {
			if (sContext == null) {
				listener.onOutbrainRecommendationsFailure(new OutbrainException("not registered"));
				return;
			}
			final String host = request.getUrl() == null ? null : Uri.parse(request.getUrl()).getHost();
			final OBThumbnail thumbnail = new OBThumbnail(placeholderImage(), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			final OBRecommendation recommendation = new OBRecommendation("Empfehlung " + request.getWidgetId(), host, request.getUrl(), thumbnail);
			listener.onOutbrainRecommendationsSuccess(new OBRecommendationsResponse(Collections.singletonList(recommendation)));
		});
	}

	public static String getUrl(OBRecommendation recommendation) {
		return recommendation.getUrl();
	}

	public static String getOutbrainAboutURL(Context context) {
		return null;
	}

	/**
	 * A solid grey PNG in the cache folder, as a file url the app's image loader can open; null when
	 * it cannot be written.
	 */
	private static String placeholderImage() {
		final File file = new File(sContext.getCacheDir(), "outbrain_placeholder.png");
		if (!file.exists()) {
			final Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.rgb(0x9E, 0xA7, 0xB0));
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Throwable t) {
				return null;
			}
		}
		return Uri.fromFile(file).toString();
	}
}
