package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Non-cancelable progress dialog that sends one settings save request through the session handler and finishes with
 * RESULT_OK or RESULT_CANCELED; the server's message goes back under saveSettingsMessage.
 */
public class SaveSettingsProgressActivity extends AbstractDialogActivity implements SessionHandler.SaveSettingsListener {

	public static final String EXTRA_MESSAGE = "saveSettingsMessage";

	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_loading);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Einstellungen werden gespeichert");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			final Intent intent = getIntent();
			getSessionHandler().saveSettings(intent.getBooleanExtra("channels", false), intent.getBooleanExtra("profile", false), this);
		}
	}

	@Override
	public void onSaveSettingsSuccess(String message) {
		running = false;
		finishWith(Activity.RESULT_OK, message);
	}

	@Override
	public void onSaveSettingsFailure(String message) {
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
