package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;

import de.evlator.gong.model.session.SessionHandler;

/**
 * Progress dialog of one registration request; the server's message goes back under registerProgressMessage.
 */
public class RegisterProgressActivity extends AbstractRequestProgressActivity {

	public static final String EXTRA_MESSAGE = "registerProgressMessage";

	public RegisterProgressActivity() {
		super(EXTRA_MESSAGE, "Registrierung l\u00e4uft");
	}

	@Override
	void startRequest(SessionHandler pHandler, Intent pIntent) {
		pHandler.register(pIntent.getStringExtra("username"), pIntent.getStringExtra("password"), pIntent.getStringExtra("email"), this);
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
