/*
 * Loads the channel preselection behind the base progress dialog; createIntent carries no extras,
 * and the request needs no input from the intent.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;

import de.evlator.gong.model.session.SessionHandler;

/**
 * Progress dialog of one channel preselection request; the server's message goes back under preselectionMessage.
 */
public class PreselectionProgressActivity extends AbstractRequestProgressActivity {

	public static final String EXTRA_MESSAGE = "preselectionMessage";

	public PreselectionProgressActivity() {
		super(EXTRA_MESSAGE, "Senderauswahl wird geladen");
	}

	@Override
	void startRequest(SessionHandler pHandler, Intent pIntent) {
		// The base class sends this once per pending request and returns the server's message
		// under EXTRA_MESSAGE.
		pHandler.preselection(this);
	}

	public static Intent createIntent(Context context) {
		return new Intent(context, PreselectionProgressActivity.class).setPackage(context.getPackageName());
	}
}
