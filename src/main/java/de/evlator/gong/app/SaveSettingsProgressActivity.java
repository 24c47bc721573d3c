package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;

import de.evlator.gong.model.session.SessionHandler;

/**
 * Progress dialog of one settings save request; the server's message goes back under saveSettingsMessage.
 */
public class SaveSettingsProgressActivity extends AbstractRequestProgressActivity {

	public static final String EXTRA_MESSAGE = "saveSettingsMessage";

	public SaveSettingsProgressActivity() {
		super(EXTRA_MESSAGE, "Einstellungen werden gespeichert");
	}

	@Override
	void startRequest(SessionHandler pHandler, Intent pIntent) {
		pHandler.saveSettings(pIntent.getBooleanExtra("channels", false), pIntent.getBooleanExtra("profile", false), this);
	}

	/**
	 * Saves the edited channel groups and/or the edited profile; null when neither is asked for.
	 */
	public static Intent createIntent(Context context, boolean channels, boolean profile) {
		if (!channels && !profile) {
			return null;
		}
		final Intent intent = new Intent(context, SaveSettingsProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra("channels", channels);
		intent.putExtra("profile", profile);
		return intent;
	}
}
