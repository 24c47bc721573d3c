package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Non-cancelable progress dialog that sends one registration request through the session handler and finishes with
 * RESULT_OK or RESULT_CANCELED; the server's message goes back under registerProgressMessage.
 */
public class RegisterProgressActivity extends AbstractDialogActivity implements SessionHandler.RegisterListener {

	public static final String EXTRA_MESSAGE = "registerProgressMessage";

	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Registrierung l\u00e4uft");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			final Intent intent = getIntent();
			getSessionHandler().register(intent.getStringExtra("username"), intent.getStringExtra("password"), intent.getStringExtra("email"), this);
		}
	}

	@Override
	public void onRegisterSuccess(String message) {
		running = false;
		finishWith(Activity.RESULT_OK, message);
	}

	@Override
	public void onRegisterFailure(String message) {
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

	/**
	 * Null when a field is empty: there is nothing to register then.
	 */
	public static Intent createIntent(Context context, String username, String password, String email) {
		if (isEmpty(username) || isEmpty(password) || isEmpty(email)) {
			return null;
		}
		final Intent intent = new Intent(context, RegisterProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("email", email);
		return intent;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}
}
