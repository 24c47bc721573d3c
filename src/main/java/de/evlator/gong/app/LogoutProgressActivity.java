/*
 * Logout needs no input: createIntent carries only the target class and package, and startRequest
 * asks the session handler to log out.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;

import de.evlator.gong.model.session.SessionHandler;

/**
 * Progress dialog of one logout request; the server's message goes back under logoutMessage.
 */
public class LogoutProgressActivity extends AbstractRequestProgressActivity {

	public static final String EXTRA_MESSAGE = "logoutMessage";

	public LogoutProgressActivity() {
		super(EXTRA_MESSAGE, "Abmeldung l\u00e4uft");
	}

	@Override
	void startRequest(SessionHandler pHandler, Intent pIntent) {
		// The base class sends this once per pending request and handles the reply.
		pHandler.logout(this);
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, LogoutProgressActivity.class).setPackage(context.getPackageName());
	}
}
