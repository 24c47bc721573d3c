package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evlator.app.ContextProvider;
import de.evlator.gong.base.R;

/**
 * Dialog shown instead of an error when a request failed because the device is offline. Retry closes it once
 * the network is back (the screen below refreshes on resume); close sends the app to the background.
 */
public class NetworkDownActivity extends AbstractDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_error);
		((TextView) findViewById(R.id.popupdialog_message)).setText("Es besteht keine Internetverbindung. Bitte pr\u00fcfen Sie Ihre Verbindung.");
		findViewById(R.id.popupdialog_button_yes).setOnClickListener(this::onRetry);
		findViewById(R.id.popupdialog_button_no).setOnClickListener(this::onClose);
	}

	public void onRetry(View view) {
		if (!isNetworkDown(this)) {
			finish();
		}
	}

	public void onClose(View view) {
		moveTaskToBack(true);
		finish();
	}

	static boolean isNetworkDown(Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		final NetworkInfo info = manager.getActiveNetworkInfo();
		return info == null || !info.isConnected();
	}

	/**
	 * Starts this dialog; a null context stands for the app's current one (HttpClient has none).
	 */
	public static void startActivity(Context context) {
		startActivityIfDown(context != null ? context : ContextProvider.getContext());
	}

	/**
	 * Starts this dialog when the device is offline.
	 *
	 * @return true when it was started, so the caller shows no error of its own
	 */
	public static boolean startActivityIfDown(Context context) {
		if (!isNetworkDown(context)) {
			return false;
		}
		final Intent intent = new Intent(context, NetworkDownActivity.class);
		intent.setPackage(context.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (context == context.getApplicationContext()) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return true;
	}
}
