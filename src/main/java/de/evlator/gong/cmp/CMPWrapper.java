package de.evlator.gong.cmp;

// Stand-in behaviour for the consent management platform (an outside consent service): a plain dialog
// stores the user's tracking choice and forwards the subscription and privacy buttons to the Application.

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.evlator.gong.app.AbstractApplication;

/**
 * Shows the consent dialog: accept or refuse tracking, or go to the ad-free subscription, its FAQ or the
 * privacy page instead.
 */
public final class CMPWrapper {

	private CMPWrapper() {
	}

	public static void showConsentToolSdk(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);

		final LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		final int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		final TextView message = new TextView(activity);
		message.setText("Wir und unsere Partner nutzen Daten zur Messung der Reichweite und f\u00fcr personalisierte Werbung. "
				+ "Sie k\u00f6nnen zustimmen, ablehnen oder die App mit einem Abo werbefrei nutzen.");
		layout.addView(message);

		final AbstractApplication app = activity.getApplication() instanceof AbstractApplication
				? (AbstractApplication) activity.getApplication() : null;
		addButton(layout, "Zustimmen", v -> {
			AbstractApplication.setTrackingEnabled(activity, true);
			dialog.dismiss();
		});
		addButton(layout, "Ablehnen", v -> {
			AbstractApplication.setTrackingEnabled(activity, false);
			dialog.dismiss();
		});
		if (app != null) {
			addButton(layout, "Werbefrei mit Abo", v -> {
				dialog.dismiss();
				app.onCmpShowSubscriptionClicked();
			});
			addButton(layout, "Fragen zum Abo", v -> {
				dialog.dismiss();
				app.onCmpShowSubscriptionFaqClicked();
			});
			addButton(layout, "Datenschutz", v -> {
				dialog.dismiss();
				app.onCmpShowPrivacyClicked();
			});
		}
		dialog.setContentView(layout);
		dialog.show();
	}

	private static void addButton(LinearLayout layout, CharSequence text, View.OnClickListener listener) {
		final Context context = layout.getContext();
		final Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(listener);
		layout.addView(button);
	}
}
