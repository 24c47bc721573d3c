package de.evlator.gong.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Non-cancelable progress dialog that sends one request through the session handler and finishes with RESULT_OK
 * or RESULT_CANCELED; the server's message goes back under the subclass's message extra.
 */
abstract class AbstractRequestProgressActivity extends AbstractDialogActivity implements SessionHandler.RequestListener {

	private final String aMessageExtra;

	private final String aText;

	private boolean running;

	AbstractRequestProgressActivity(String pMessageExtra, String pText) {
		aMessageExtra = pMessageExtra;
		aText = pText;
	}

	/**
	 * Sends the request, answering this listener.
	 */
	abstract void startRequest(SessionHandler pHandler, Intent pIntent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText(aText);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			startRequest(getSessionHandler(), getIntent());
		}
	}

	@Override
	public void onRequestSuccess(String message) {
		running = false;
		finishWith(Activity.RESULT_OK, message);
	}

	@Override
	public void onRequestFailure(String message) {
		running = false;
		// With the network down, the network-down screen comes up and this dialog stays.
		if (!NetworkDownActivity.startActivityIfDown(this)) {
			finishWith(Activity.RESULT_CANCELED, message);
		}
	}

	private void finishWith(int resultCode, String message) {
		final Intent intent = getIntent();
		if (message != null) {
			intent.putExtra(aMessageExtra, message);
		}
		setResult(resultCode, intent);
		finish();
	}
}
