package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.ShortBroadcastInfo;
import de.evlator.gong.model.session.SessionHandler;

/**
 * Non-cancelable progress dialog that remembers or forgets one broadcast through the session handler. It
 * finishes with the ModificationResult's ordinal + 1 as result code (so no result equals RESULT_CANCELED), the
 * item id under "itemId" and a failure message under EXTRA_MESSAGE.
 */
public class RememberProgressActivity extends AbstractDialogActivity implements SessionHandler.WatchItemListener {

	public static final String EXTRA_MESSAGE = "rememberProgressMessage";

	private static final String EXTRA_ITEM_ID = "itemId";

	private static final String EXTRA_REMEMBER_TYPE = "rememberProgressRememberType";

	private static final String EXTRA_INFO = "rememberProgressInfo";

	private boolean running;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
		setContentView(R.layout.popup_message);
		// The type must be a RememberType ordinal, as createIntent writes it.
		final boolean remember = RememberType.values()[getIntent().getIntExtra(EXTRA_REMEMBER_TYPE, -1)].remember();
		((TextView) findViewById(R.id.popupdialog_message)).setText(remember
				? "Sendung wird zum TV-Planer hinzugef\u00fcgt."
				: "Sendung wird vom TV-Planer entfernt.");
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A refresh while the request is pending sends no second one.
		if (!running) {
			running = true;
			final Intent intent = getIntent();
			getSessionHandler().watchItem((ShortBroadcastInfo) intent.getParcelableExtra(EXTRA_INFO),
					RememberType.values()[intent.getIntExtra(EXTRA_REMEMBER_TYPE, -1)], this);
		}
	}

	@Override
	public void onWatchItemSuccess(String sessionId, ModificationResult modResult) {
		running = false;
		finishWith(modResult, null);
	}

	@Override
	public void onWatchItemFailure(String errorMessage, ModificationResult modResult) {
		running = false;
		finishWith(modResult, errorMessage);
	}

	private void finishWith(ModificationResult modResult, String message) {
		final Intent intent = new Intent(getIntent());
		intent.removeExtra(EXTRA_REMEMBER_TYPE);
		if (message != null) {
			intent.putExtra(EXTRA_MESSAGE, message);
		}
		setResult(modResult.ordinal() + 1, intent);
		finish();
	}

	public static Intent createIntent(Context context, ShortBroadcastInfo info, RememberType rememberType) {
		final Intent intent = new Intent(context, RememberProgressActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ITEM_ID, info.broadcastId);
		intent.putExtra(EXTRA_INFO, info);
		intent.putExtra(EXTRA_REMEMBER_TYPE, rememberType.ordinal());
		return intent;
	}
}
