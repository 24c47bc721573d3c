/*
 * Base activity that shows transient short messages, tracks navigation selection and reads the
 * selected time and channel group from its own intent. Callers put a short message and its
 * duration into an Intent, and the receiving activity shows it on refresh, then removes those
 * extras. The message slides into the shortmessage TextView and is cleared later by a Handler
 * callback. Subscription checks go to AbstractApplication, and hasSubscription caches its answer
 * until the next onRefresh or onStop.
 */
package de.evlator.gong.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.IHookable;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

public abstract class AbstractKlackActivity extends AbstractActivity {

	protected static final int LAYOUT_NONE = -1;
	protected static final int LAYOUT_KEEP = 0;

	public static final String EXTRA_SHORTTEXT_MESSAGE = "_smt";
	public static final String EXTRA_SHORTTEXT_DURATION = "_smd";
	public static final String EXTRA_SHORTTEXT_CLEAR = "_smc";

	protected static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
	public static final String EXTRA_TIME_IN_SECONDS = "time";
	public static final String EXTRA_TIME_HINT = "timeHint";
	public static final String EXTRA_CHANNELGROUP = "channelgroup";
	protected static final String EXTRA_CHANNEL = "channel";
	public static final String EXTRA_GENRE = "genre";
	protected static final String EXTRA_KLACKVIEW = "klackview";
	protected static final String EXTRA_KEEP_STATE = "keepState";
	public static final String EXTRA_WIDGET_EXTERNAL = "widgetExternal";
	public static final String EXTRA_FROM_EXTERN = "fromExtern";

	public static final long SHORTTEXT_SHORT = 2000L;
	public static final long SHORTTEXT_LONG = 5000L;
	public static final long SHORTTEXT_EXTRA_LONG = 10000L;

	private static final int REQUEST_CODE_FIRST = 0;

	protected static final int REQUEST_CODE_LAST = REQUEST_CODE_FIRST;

	/**
	 * Together with subscriptionCached, this forms a cache for hasSubscription that onRefresh and
	 * onStop reset by clearing this flag.
	 */
	private boolean subscriptionChecked;
	private boolean subscriptionCached;
	/**
	 * The Handler and its Runnable are created once, on the first message shown. They are kept so
	 * that a newer message can cancel the pending automatic clear of the older one.
	 */
	private Handler mShortMessageHandler;
	private Runnable mShortMessageCallback;

	protected ChannelGroup getCurrentChannelGroup() {
		// -1 means the intent carries no channel group.
		final short channelGroupId = getIntent().getShortExtra(EXTRA_CHANNELGROUP, (short) -1);
		final AbstractSession session = getSession();
		ChannelGroup channelGroup = null;
		// An explicit id is tried first, then the session default. If both are missing and the id
		// is not 0, the code falls back to the user or main "all" group. For example, with no
		// extra and no default the result is ALL_USER or ALL_MAIN, while id 0 with nothing found
		// returns null.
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

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// Subscription checken
		subscriptionChecked = false;

		// ShortMessage setzen
		final Intent intent = getIntent();
		// The message extras are removed after use, so a later refresh of the same intent does not
		// show the message again. An explicit clear flag is consumed the same way.
		if (intent.hasExtra(EXTRA_SHORTTEXT_MESSAGE)) {
			// A missing duration extra means the default, which is why the intent builder below
			// leaves out SHORTTEXT_SHORT.
			setShortMessage(intent.getLongExtra(EXTRA_SHORTTEXT_DURATION, SHORTTEXT_SHORT), intent.getStringExtra(EXTRA_SHORTTEXT_MESSAGE));
			intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
			intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		} else if (intent.getBooleanExtra(EXTRA_SHORTTEXT_CLEAR, false)) {
			intent.removeExtra(EXTRA_SHORTTEXT_CLEAR);
			clearShortMessage();
		}
	}

	public void onNavigationItemClick(View view) {
		// Navigation items carry their target view as a tag under klackViewTag, and clicks on
		// untagged views only refresh the drawable state.
		final Object tag = view.getTag(R.id.klackViewTag);
		if (tag instanceof KlackViewEnum) {
			onShowKlackView((KlackViewEnum) tag);
		}
		view.refreshDrawableState();
	}

	protected boolean isNavigationItemSelected(KlackViewEnum clacksViewEnum) {
		final View navigation = findViewById(R.id.navigation);
		if (navigation != null) {
			final View view = ViewUtil.findViewByTag(navigation, R.id.klackViewTag, clacksViewEnum);
			// A missing navigation container or an untagged item counts as not selected.
			return view != null && view.isSelected();
		}
		return false;
	}

	protected void setNavigationItemSelected(KlackViewEnum clacksViewEnum, boolean selected, boolean resetOthers) {
		final View navigation = findViewById(R.id.navigation);
		if (navigation != null) {
			// With resetOthers, every tagged item is deselected first, so passing a null view enum
			// just clears the whole selection.
			if (resetOthers) {
				for (final View view : ViewUtil.findViewsWithTagKey(navigation, R.id.klackViewTag)) {
					view.setSelected(false);
				}
			}
			if (clacksViewEnum != null) {
				final View view = ViewUtil.findViewByTag(navigation, R.id.klackViewTag, clacksViewEnum);
				if (view != null) {
					view.setSelected(selected);
				}
			}
		}
	}

	/**
	 * Besides dropping any pending message, it sets the clear flag so the activity that receives
	 * the intent hides the message shown at that time.
	 */
	public static Intent clearShortMessage(Intent intent) {
		intent.removeExtra(EXTRA_SHORTTEXT_MESSAGE);
		intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
		intent.putExtra(EXTRA_SHORTTEXT_CLEAR, true);
		return intent;
	}

	public abstract KlackViewEnum getCurrentKlackView();

	public boolean isBrowserActivity() {
		return false;
	}

	public abstract void onShowKlackView(KlackViewEnum klackView);

	public void hideFloating() {
	}

	/**
	 * Only activities derived from this class can show short messages; any other context is
	 * ignored silently.
	 */
	public void clearShortMessage(Context context) {
		if (context instanceof AbstractKlackActivity) {
			((AbstractKlackActivity) context).clearShortMessage();
		}
	}

	public void clearShortMessage() {
		// A null text takes the clearing branch of the display method.
		setShortMessage(-1L, null);
	}

	public static Intent setShortMessage(Context context, Intent intent, int resId, Object... formatArgs) {
		return setShortMessage(context, intent, SHORTTEXT_SHORT, resId, formatArgs);
	}

	public Intent setShortMessage(Intent intent, int resId, Object... formatArgs) {
		return setShortMessage(this, intent, resId, formatArgs);
	}

	public void setShortMessage(Context context, int resId, Object... formatArgs) {
		if (context instanceof AbstractKlackActivity) {
			((AbstractKlackActivity) context).setShortMessage(resId, formatArgs);
		}
	}

	public void setShortMessage(int resId, Object... formatArgs) {
		setShortMessage(SHORTTEXT_SHORT, resId, formatArgs);
	}

	public static Intent setShortMessage(Intent intent, String text) {
		return setShortMessage(intent, SHORTTEXT_SHORT, text);
	}

	public static void setShortMessage(Context context, String text) {
		if (context instanceof AbstractKlackActivity) {
			((AbstractKlackActivity) context).setShortMessage(text);
		}
	}

	public void setShortMessage(String text) {
		setShortMessage(SHORTTEXT_SHORT, text);
	}

	public static Intent setShortMessage(Context context, Intent intent, long duration, int resId, Object... formatArgs) {
		// Without a context the string resource cannot be resolved, so the intent is returned
		// unchanged.
		if (context == null) {
			return intent;
		}
		return setShortMessage(intent, duration, context.getString(resId, formatArgs));
	}

	public Intent setShortMessage(Intent intent, long duration, int resId, Object... formatArgs) {
		return setShortMessage(this, intent, duration, resId, formatArgs);
	}

	public static void setShortMessage(Context context, long duration, int resId, Object... formatArgs) {
		if (context instanceof AbstractKlackActivity) {
			((AbstractKlackActivity) context).setShortMessage(duration, resId, formatArgs);
		}
	}

	public void setShortMessage(long duration, int resId, Object... formatArgs) {
		setShortMessage(duration, getString(resId, formatArgs));
	}

	public static Intent setShortMessage(Intent intent, String text, long duration) {
		return setShortMessage(intent, duration, text);
	}

	public static void setShortMessage(Context context, String text, long duration) {
		if (context instanceof AbstractKlackActivity) {
			((AbstractKlackActivity) context).setShortMessage(duration, text);
		}
	}

	public void setShortMessage(String text, long duration) {
		setShortMessage(duration, text);
	}

	/**
	 * Builds the extras, creating an Intent if none is passed. Text is trimmed, and a duration of
	 * zero or less, a null text or a blank text all turn the intent into a clear request. For
	 * example, 5000 and " Hi " store "Hi" with duration 5000, while 2000 stores only "Hi".
	 */
	private static Intent setShortMessage(Intent intent, long duration, String text) {
		if (intent == null) {
			intent = new Intent();
		}
		if (duration > 0 && text != null) {
			text = text.trim();
			if (text.length() != 0) {
				intent.putExtra(EXTRA_SHORTTEXT_MESSAGE, text);
				intent.removeExtra(EXTRA_SHORTTEXT_CLEAR);
				if (duration != SHORTTEXT_SHORT) {
					intent.putExtra(EXTRA_SHORTTEXT_DURATION, duration);
				} else {
					intent.removeExtra(EXTRA_SHORTTEXT_DURATION);
				}
				return intent;
			}
		}
		return clearShortMessage(intent);
	}

	/**
	 * Must touch views on the UI thread, so a call from another thread reposts itself there with
	 * the same arguments.
	 */
	protected synchronized void setShortMessage(final long duration, String text) {
		if (getMainLooper().getThread() != Thread.currentThread()) {
			final String message = text;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setShortMessage(duration, message);
				}
			});
		} else {
			// Anzeige updaten
			if (mShortMessageHandler != null && mShortMessageCallback != null) {
				// Any pending automatic clear from an earlier message is cancelled before the new
				// one is shown, so it cannot hide the new message too early.
				mShortMessageHandler.removeCallbacks(mShortMessageCallback);
			}
			final TextView textView = (TextView) findViewById(R.id.shortmessage);
			if (textView != null) {
				// Empty or blank text hides the view. It slides out to the south and only then
				// goes GONE and loses its text, and nothing animates if it is already hidden.
				if (text == null || (text = text.trim()).length() == 0) {
					if (textView.getVisibility() == View.VISIBLE) {
						TranslateAnimationUtils.moveOutToSouth(textView, 0, new AnimationAdapter() {

							@Override
							public void onAnimationEnd(Animation animation) {
								textView.setVisibility(View.GONE);
								textView.setText("");
							}
						});
					}
				} else {
					if (mShortMessageHandler == null) {
						mShortMessageHandler = new Handler(getMainLooper());
					}
					if (mShortMessageCallback == null) {
						mShortMessageCallback = new Runnable() {

							@Override
							public void run() {
								clearShortMessage();
							}
						};
					}
					// Stops a running slide animation before the text is replaced.
					textView.clearAnimation();
					// The text is parsed as HTML, so markup in messages is rendered and literal
					// angle brackets must be escaped by callers.
					textView.setText(Html.fromHtml(text));
					if (textView.getVisibility() == View.GONE) {
						textView.setVisibility(View.VISIBLE);
						// The height is measured against the parent width before the first layout,
						// because the slide-in starts that many pixels below its final place.
						textView.measure(View.MeasureSpec.makeMeasureSpec(((View) textView.getParent()).getWidth(), View.MeasureSpec.AT_MOST), 0);
						TranslateAnimationUtils.moveInFromSouth(textView, textView.getMeasuredHeight(), 0, null);
					}
					textView.requestLayout();
					// Long.MAX_VALUE keeps the message until it is cleared explicitly, and any
					// other duration is a delay in milliseconds.
					if (duration != Long.MAX_VALUE) {
						mShortMessageHandler.postDelayed(mShortMessageCallback, duration);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		rearrange(newConfig);
	}

	/**
	 * Searches inside the given view, or in the whole activity when it is null. If the result is a
	 * ViewStub, the stub is inflated and the inflated view gets the stub's layout params.
	 * rearrange then runs for the current configuration so the new views are arranged like the
	 * rest.
	 */
	protected View findViewByIdInflated(View view, int id) {
		if (view != null) {
			view = view.findViewById(id);
		} else {
			view = findViewById(id);
		}
		if (view instanceof ViewStub) {
			final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			view = ((ViewStub) view).inflate();
			view.setLayoutParams(layoutParams);
			rearrange(getResources().getConfiguration());
		}
		return view;
	}

	/**
	 * Hook for subclasses that arrange views by configuration. It is called on configuration
	 * changes and after a stub is inflated.
	 */
	protected void rearrange(Configuration configuration) {
	}

	protected final void refreshCrossDeviceToken(PaymentContext.OnPurchaseFinishedListener onPurchaseFinishedListener) {
		((AbstractApplication) getApplication()).refreshCrossDeviceToken(onPurchaseFinishedListener);
	}

	/**
	 * Cross-Zugangsdaten-Gutschein
	 */
	protected final CrossDeviceCoupon getCrossDeviceCoupon() {
		return ((AbstractApplication) getApplication()).getCrossDeviceCoupon();
	}

	protected final boolean hasSubscriptionSupport() {
		return ((AbstractApplication) getApplication()).hasSubscriptionSupport();
	}

	protected final boolean hasPaymentSubscriptionSupport() {
		return ((AbstractApplication) getApplication()).hasPaymentSubscriptionSupport();
	}

	protected final boolean hasCouponSubscriptionSupport() {
		return ((AbstractApplication) getApplication()).hasCouponSubscriptionSupport();
	}

	/**
	 * Irgendein Abo; das Ergebnis wird bis zum n&auml;chsten Refresh bzw. Stop zwischengespeichert.
	 */
	protected final boolean hasSubscription() {
		// The application is asked at most once between refreshes or stops, and later calls return
		// the cached answer.
		if (subscriptionChecked) {
			return subscriptionCached;
		}
		subscriptionChecked = true;
		return subscriptionCached = ((AbstractApplication) getApplication()).hasSubscription();
	}

	protected final boolean hasPaymentSubscription() {
		return ((AbstractApplication) getApplication()).hasPaymentSubscription();
	}

	protected final boolean hasOldPaymentSubscription() {
		return ((AbstractApplication) getApplication()).hasOldPaymentSubscription();
	}

	protected final boolean hasCouponSubscription() {
		return ((AbstractApplication) getApplication()).hasCouponSubscription();
	}

	/**
	 * Wenn ein Abo besteht, dann einen entsprechenden Query-Parameter beim Erstellen der URI anh&auml;ngen.
	 */
	public final Uri.Builder addSubscriptionHint(Uri.Builder builder) {
		if (hasSubscription()) {
			// Subscribers get ads=0 on the URI. The builder is returned unchanged otherwise.
			builder = builder.appendQueryParameter("ads", "0");
		}
		return builder;
	}

	public void onTimeSelected(long time) {
		onTimeSelected(time, false);
	}

	public void onTimeSelected(long time, boolean keepState) {
		onTimeSelected(time, keepState, false);
	}

	public void onTimeSelected(long time, boolean keepState, boolean userRequest) {
		// Millisekunden in Sekunden, auf volle Minuten abgerundet
		final int seconds = (int) (time / 1000L);
		final int minuteSeconds = seconds - seconds % 60;
		getIntent().putExtra(EXTRA_TIME_IN_SECONDS, minuteSeconds);
		// The hint is stored as the ordinal of Time, so it must be read back with the same enum
		// order.
		getIntent().putExtra(EXTRA_TIME_HINT, (userRequest ? Time.User : Time.OtherDateTime).ordinal());
		if (keepState) {
			getIntent().putExtra(EXTRA_KEEP_STATE, true);
		} else {
			getIntent().removeExtra(EXTRA_KEEP_STATE);
		}
		// The used marker is dropped so that doRefresh handles the newly set time as not yet
		// applied.
		getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);
		doRefresh();
	}

	protected CharSequence formatDateTimeSelection(int selection, Time timeHint) {
		return CalendarUtil.formatDayTimeSelection(this, selection, timeHint);
	}

	protected final void moveChildren(int sourceViewId, int targetViewId) {
		// -1 for either id means there is nothing to move.
		if (sourceViewId != -1 && targetViewId != -1) {
			View sourceView = findViewById(sourceViewId);
			if (sourceView != null) {
				// The source view must be a ViewGroup, otherwise this cast throws.
				ViewGroup sourceGroup = (ViewGroup) sourceView;
				if (sourceGroup.getChildCount() > 0) {
					View targetView = findViewById(targetViewId);
					if (targetView != null) {
						// Hookable views pass their content with unhook and hook. Plain view
						// groups move their children one at a time.
						if (sourceView instanceof IHookable && targetView instanceof IHookable) {
							((IHookable) targetView).hook(((IHookable) sourceView).unhook());
						} else {
							// The child count is read once and index 0 is taken each time, since
							// each removal shifts the rest down. removeViewsInLayout avoids a
							// layout pass for each removal.
							for (int i = 0, l = sourceGroup.getChildCount(); i < l; ++i) {
								View view = sourceGroup.getChildAt(0);
								sourceGroup.removeViewsInLayout(0, 1);
								((ViewGroup) targetView).addView(view, view.getLayoutParams());
							}
						}
						// The target takes over the source visibility, and the emptied source is
						// hidden.
						targetView.setVisibility(sourceView.getVisibility());
						sourceView.setVisibility(View.GONE);
						sourceView.requestLayout();
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Forces a new subscription lookup after the activity returns to the foreground.
		subscriptionChecked = false;
	}
}
