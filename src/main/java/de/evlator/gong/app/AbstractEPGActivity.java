package de.evlator.gong.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Log;

/**
 * Base of the TV-guide screens: the short message bar, the current channel group and time from the intent,
 * and the subscription state.
 */
public abstract class AbstractEPGActivity extends AbstractActivity {

	private static final String EXTRA_SHORTTEXT_MESSAGE = "_smt";
	private static final String EXTRA_SHORTTEXT_DURATION = "_smd";
	private static final String EXTRA_SHORTTEXT_CLEAR = "_smc";

	private static final String EXTRA_TIME_IN_SECONDS = "time";
	private static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
	private static final String EXTRA_TIME_HINT = "timeHint";
	private static final String EXTRA_CHANNELGROUP = "channelgroup";
	private static final String EXTRA_KEEP_STATE = "keepState";

	private static final long SHORTTEXT_SHORT = 2000L;

	private Handler mShortMessageHandler;

	private final Runnable mShortMessageHide = this::clearShortMessage;

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A message stored on the intent is shown once; its extras are removed so a later refresh does not
		// show it again.
		final Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_SHORTTEXT_MESSAGE)) {
			setShortMessage(intent.getStringExtra(EXTRA_SHORTTEXT_MESSAGE), intent.getLongExtra(EXTRA_SHORTTEXT_DURATION, SHORTTEXT_SHORT));
			intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
			intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
		} else if (intent.getBooleanExtra(EXTRA_SHORTTEXT_CLEAR, false)) {
			intent.removeExtra(EXTRA_SHORTTEXT_CLEAR);
			clearShortMessage();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// short message

	/**
	 * Stores a message on the intent for the target's next refresh. A blank text or a duration of 0 or less
	 * becomes a clear request.
	 */
	public static Intent setShortMessage(Intent intent, String text, long duration) {
		if (intent == null) {
			intent = new Intent();
		}
		if (duration > 0 && text != null && text.trim().length() > 0) {
			intent.removeExtra(EXTRA_SHORTTEXT_CLEAR);
			intent.putExtra(EXTRA_SHORTTEXT_MESSAGE, text.trim());
			if (duration != SHORTTEXT_SHORT) {
				intent.putExtra(EXTRA_SHORTTEXT_DURATION, duration);
			} else {
				intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
			}
			return intent;
		}
		return clearShortMessage(intent);
	}

	public static Intent setShortMessage(Intent intent, String text) {
		return setShortMessage(intent, text, SHORTTEXT_SHORT);
	}

	public Intent setShortMessage(Intent intent, int resId, Object... formatArgs) {
		return setShortMessage(intent, getString(resId, formatArgs), SHORTTEXT_SHORT);
	}

	public Intent setShortMessage(Intent intent, long duration, int resId, Object... formatArgs) {
		return setShortMessage(intent, getString(resId, formatArgs), duration);
	}

	/**
	 * Makes the target's next refresh hide any visible message.
	 */
	public static Intent clearShortMessage(Intent intent) {
		intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
		intent.putExtra(EXTRA_SHORTTEXT_CLEAR, true);
		return intent;
	}

	public void setShortMessage(int resId, Object... formatArgs) {
		setShortMessage(getString(resId, formatArgs), SHORTTEXT_SHORT);
	}

	public void setShortMessage(String text) {
		setShortMessage(text, SHORTTEXT_SHORT);
	}

	public void clearShortMessage() {
		setShortMessage(null, -1L);
	}

	/**
	 * Shows the text in the message bar for the duration (Long.MAX_VALUE: until cleared); a blank text hides
	 * the bar. Calls from other threads are moved to the main thread.
	 */
	public void setShortMessage(final String text, final long duration) {
		if (getMainLooper().getThread() != Thread.currentThread()) {
			runOnUiThread(() -> setShortMessage(text, duration));
			return;
		}
		if (mShortMessageHandler == null) {
			mShortMessageHandler = new Handler(getMainLooper());
		}
		// An earlier message's timer must not hide this one.
		mShortMessageHandler.removeCallbacks(mShortMessageHide);
		final View view = findViewById(R.id.shortmessage);
		if (!(view instanceof TextView)) {
			return;
		}
		final TextView textView = (TextView) view;
		if (text == null || text.trim().length() == 0 || duration <= 0) {
			textView.setVisibility(View.GONE);
			textView.setText("");
		} else {
			textView.setText(Html.fromHtml(text.trim()));
			textView.setVisibility(View.VISIBLE);
			if (duration != Long.MAX_VALUE) {
				mShortMessageHandler.postDelayed(mShortMessageHide, duration);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// channel group and time

	/**
	 * The channel group named by the intent (-1 when absent), else the session's default group; without both,
	 * the all-user or all-main group. Only id 0 can give null.
	 */
	protected ChannelGroup getCurrentChannelGroup() {
		final int channelGroupId = getIntent().getIntExtra(EXTRA_CHANNELGROUP, -1);
		final AbstractSession session = getSession();
		ChannelGroup channelGroup = null;
		if (channelGroupId != -1) {
			channelGroup = session.getCurrentChannelGroup(channelGroupId);
		}
		if (channelGroup == null) {
			channelGroup = session.getCurrentDefaultChannelGroup();
		}
		if (channelGroup == null && channelGroupId != 0) {
			return session.isCurrentUserChannelGroups() ? ChannelGroup.ALL_USER : ChannelGroup.ALL_MAIN;
		}
		return channelGroup;
	}

	public void onTimeSelected(long millis) {
		onTimeSelected(millis, false, false);
	}

	/**
	 * A picked time: stored on the intent in seconds, rounded down to the minute, and shown.
	 *
	 * @param keepState keep the listing's position instead of moving it to the time
	 * @param userRequest the user picked the time himself (hint Time.User, else Time.OtherDateTime)
	 */
	public void onTimeSelected(long millis, boolean keepState, boolean userRequest) {
		final int seconds = (int) (millis / 1000L);
		final Intent intent = getIntent();
		intent.putExtra(EXTRA_TIME_IN_SECONDS, seconds - seconds % 60);
		intent.putExtra(EXTRA_TIME_HINT, (userRequest ? Time.User : Time.OtherDateTime).ordinal());
		if (keepState) {
			intent.putExtra(EXTRA_KEEP_STATE, true);
		} else {
			intent.removeExtra(EXTRA_KEEP_STATE);
		}
		// Without the used flag the next refresh takes the new time.
		intent.removeExtra(EXTRA_TIME_IN_SECONDS_USED);
		doRefresh();
	}

	/**
	 * Closes floating views (drawers, pickers) of the screen.
	 */
	public void hideFloating() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rearrange(newConfig);
	}

	/**
	 * Arranges the views for the orientation and size of the configuration.
	 */
	protected void rearrange(Configuration configuration) {
	}

	/**
	 * Opens the link in another app (the browser), not in this one.
	 */
	public void openLinkExternal(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(this, e);
			Toast.makeText(this, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// subscription

	private AbstractApplication app() {
		return (AbstractApplication) getApplication();
	}

	protected boolean hasSubscriptionSupport() {
		return app().hasSubscriptionSupport();
	}

	protected boolean hasSubscription() {
		return app().hasSubscription();
	}

	protected boolean hasOldPaymentSubscription() {
		return app().hasOldPaymentSubscription();
	}

	/**
	 * Fetches the cross-device coupon of the user's store purchase again.
	 */
	protected void refreshCrossDeviceToken() {
		app().refreshCrossDeviceToken(null);
	}
}
