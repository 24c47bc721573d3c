/*
 * Non-cancelable progress dialog that runs one subscriber check, or one confirmation when a token
 * is present, through the session handler. It then returns the server message as a result extra.
 * onRefresh starts the request, and the running flag stops repeated refreshes from starting a
 * second one. Each callback clears the flag, copies the message into the activity's own intent and
 * finishes with RESULT_OK on success or RESULT_CANCELED on failure. If the network is down, a
 * failure leaves the activity open and sets no result.
 */
package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

public class SubscriberProgressActivity extends AbstractDialogActivity implements SessionHandler.SubscriberCheckListener, SessionHandler.SubscriberConfirmListener {

	public static final String EXTRA_SUBSCRIBER_MESSAGE = "subscriberMessage";

	/**
	 * True while a request is pending. Each callback resets it, so a later refresh may start a new
	 * request.
	 */
	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Vorgang l\u00e4uft");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		if (!running) {
			running = true;
			final Intent intent = getIntent();
			// A token extra exists only in intents built with the confirmation variant of
			// createIntent, so its presence chooses confirm over check.
			if (intent.hasExtra("token")) {
				getSessionHandler().subscriberConfirm(intent.getStringExtra("subscriber"), intent.getStringExtra("orderId"), intent.getStringExtra("token"), this);
			} else {
				getSessionHandler().subscriberCheck(intent.getStringExtra("subscriber"), this);
			}
		}
	}

	@Override
	public void onSubscriberCheckSuccess(String message) {
		running = false;
		final Intent intent = getIntent();
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSubscriberCheckFailure(String message) {
		running = false;
		// When startActivityIfDown returns true, it has started the network-down screen, and this
		// activity stays open without setting a result.
		if (!NetworkDownActivity.startActivityIfDown(this)) {
			final Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	@Override
	public void onSubscriberConfirmSuccess(String message) {
		running = false;
		final Intent intent = getIntent();
		intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onSubscriberConfirmFailure(String message) {
		running = false;
		if (!NetworkDownActivity.startActivityIfDown(this)) {
			final Intent intent = getIntent();
			intent.putExtra(EXTRA_SUBSCRIBER_MESSAGE, message);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Intent zum Pr&uuml;fen eines Abonnenten.
	 */
	public static Intent createIntent(Context context, String subscriber) {
		final Intent intent = new Intent(context, SubscriberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("subscriber", subscriber);
		return intent;
	}

	/**
	 * Intent zum Best&auml;tigen eines Abonnenten mit Bestellung und Token.
	 */
	public static Intent createIntent(Context context, String subscriber, String order, String token) {
		final Intent intent = new Intent(context, SubscriberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("subscriber", subscriber);
		intent.putExtra("orderId", order);
		intent.putExtra("token", token);
		return intent;
	}
}
