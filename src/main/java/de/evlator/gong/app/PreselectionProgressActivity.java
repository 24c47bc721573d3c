package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Non-cancelable progress dialog that sends one channel preselection request through the session handler and finishes with
 * RESULT_OK or RESULT_CANCELED; the server's message goes back under preselectionMessage.
 */
public class PreselectionProgressActivity extends AbstractDialogActivity implements SessionHandler.PreselectionListener {

	public static final String EXTRA_MESSAGE = "preselectionMessage";

	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Senderauswahl wird geladen");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			getSessionHandler().preselection(this);
		}
	}

	@Override
	public void onPreselectionSuccess(String message) {
		running = false;
		finishWith(Activity.RESULT_OK, message);
	}

	@Override
	public void onPreselectionFailure(String message) {
		running = false;
		// With the network down, the network-down screen comes up and this dialog stays.
		if (!NetworkDownActivity.startActivityIfDown(this)) {
			finishWith(Activity.RESULT_CANCELED, message);
		}
	}

	private void finishWith(int resultCode, String message) {
		final Intent intent = getIntent();
		if (message != null) {
			intent.putExtra(EXTRA_MESSAGE, message);
		}
		setResult(resultCode, intent);
		finish();
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, PreselectionProgressActivity.class).setPackage(context.getPackageName());
	}
}
