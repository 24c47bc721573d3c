// Stand-in for the Google Mobile Ads SDK's interstitial ad. No ad server is reached: each request is
// answered on the main thread through the caller's callback with a plain ad naming the ad unit; a request
// without an ad unit id fails. show(Activity) puts up a plain full-screen dialog with the ad's title, a
// solid placeholder and a close button, and reports shown and dismissed to the content callback.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
		sHandler.post(() -> {
			if (TextUtils.isEmpty(adUnitId)) {
				callback.onAdFailedToLoad(new LoadAdError("no ad unit id"));
			} else {
				callback.onAdLoaded(new PlainInterstitialAd("Anzeige " + adUnitId));
			}
		});
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

	public abstract void show(Activity activity);

	private static final class PlainInterstitialAd extends InterstitialAd {

		private final String mTitle;
		private FullScreenContentCallback mCallback;

		PlainInterstitialAd(String title) {
			mTitle = title;
		}

		@Override
		public void setFullScreenContentCallback(FullScreenContentCallback callback) {
			mCallback = callback;
		}

		@Override
		public void show(Activity activity) {
			final Dialog dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
			final LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(Color.BLACK);
			final TextView title = new TextView(activity);
			title.setText(mTitle);
			title.setTextColor(Color.WHITE);
			title.setTextSize(20);
			title.setPadding(32, 32, 32, 32);
			layout.addView(title);
			final View placeholder = new View(activity);
			placeholder.setBackgroundColor(Color.rgb(0x9E, 0xA7, 0xB0));
			layout.addView(placeholder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
			final Button close = new Button(activity);
			close.setText("Schließen");
			close.setOnClickListener(v -> dialog.dismiss());
			layout.addView(close);
			dialog.setContentView(layout);
			dialog.setOnDismissListener(d -> {
				if (mCallback != null) mCallback.onAdDismissedFullScreenContent();
			});
			dialog.show();
			if (mCallback != null) mCallback.onAdShowedFullScreenContent();
		}
	}
}
