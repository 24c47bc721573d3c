/*
 * Gives the base progress dialog its message key and text, and sends a login with the username and
 * password that createIntent stored in the starting intent.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;

import de.evlator.gong.model.session.SessionHandler;

/**
 * Progress dialog of one login request; the server's message goes back under loginMessage.
 */
public class LoginProgressActivity extends AbstractRequestProgressActivity {

	public static final String EXTRA_MESSAGE = "loginMessage";

	public LoginProgressActivity() {
		super(EXTRA_MESSAGE, "Anmeldung l\u00e4uft");
	}

	@Override
	void startRequest(SessionHandler pHandler, Intent pIntent) {
		// A missing extra reaches login as null; the base class calls this once per pending
		// request.
		pHandler.login(pIntent.getStringExtra("username"), pIntent.getStringExtra("password"), this);
	}

	public static Intent createIntent(Context context, String username, String password) {
		final Intent intent = new Intent(context, LoginProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		return intent;
	}
}
