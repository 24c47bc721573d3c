package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Non-cancelable progress dialog that sends one login request through the session handler and finishes with
 * RESULT_OK or RESULT_CANCELED; the server's message goes back under loginMessage.
 */
public class LoginProgressActivity extends AbstractDialogActivity implements SessionHandler.LoginListener {

	public static final String EXTRA_MESSAGE = "loginMessage";

	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Anmeldung l\u00e4uft");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			final Intent intent = getIntent();
			getSessionHandler().login(intent.getStringExtra("username"), intent.getStringExtra("password"), this);
		}
	}

	@Override
	public void onLoginSuccess(String message) {
		running = false;
		finishWith(Activity.RESULT_OK, message);
	}

	@Override
	public void onLoginFailure(String message) {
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

	public static Intent createIntent(Context context, String username, String password) {
		final Intent intent = new Intent(context, LoginProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		return intent;
	}
}
