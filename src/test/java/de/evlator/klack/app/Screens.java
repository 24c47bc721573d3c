package de.evlator.klack.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps a user takes between screens, for the screen tests: a click that opens a screen, a progress dialog run
 * until it finishes and its result handed back to the screen that asked for it.
 */
final class Screens {

	private Screens() {
	}

	/** Clicks the view and builds the screen the click started (resumed), or returns null. */
	static Activity click(Activity pFrom, View pView) {
		pView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent next = shadowOf(pFrom).getNextStartedActivity();
		return next == null ? null : open(next);
	}

	static Activity click(Activity pFrom, int pViewId) {
		return click(pFrom, pFrom.findViewById(pViewId));
	}

	@SuppressWarnings("unchecked")
	static Activity open(Intent pIntent) {
		try {
			final Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(pIntent.getComponent().getClassName()), pIntent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the main looper until pCondition holds (answers of the server come on other threads), at most 10 s. The
	 * clock moves on with the time waited, so delayed work (such as the image loader's deliveries) runs as on a phone.
	 */
	static boolean await(java.util.function.BooleanSupplier pCondition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000L; System.currentTimeMillis() < end; Thread.sleep(50L)) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50L));
			if (pCondition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the screen pCaller started for a result, waits until it finishes and hands its result back to
	 * pCaller; returns the finished screen.
	 */
	static Activity runForResult(Activity pCaller) throws InterruptedException {
		final ShadowActivity.IntentForResult started = shadowOf(pCaller).getNextStartedActivityForResult();
		final Activity dialog = open(started.intent);
		if (!await(dialog::isFinishing)) {
			throw new AssertionError(dialog.getClass().getSimpleName() + " did not finish");
		}
		shadowOf(pCaller).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Forgets the store state the payment vault (a process-wide singleton) kept from an earlier test: the app is
	 * unpaid until the vault is set up again.
	 */
	static void resetPaymentVault() throws ReflectiveOperationException {
		for (String name : new String[] { "aSettings", "aPaymentContext", "aPendingPurchase", "aRedeemedCoupon" }) {
			final java.lang.reflect.Field field = de.evlator.gong.model.PaymentVault.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(de.evlator.gong.model.PaymentVault.INSTANCE, null);
		}
	}

	/** The nearest clickable view holding the view. */
	static View clickable(View pView) {
		View view = pView;
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The shown text view with the text, or null. */
	static TextView findText(View pView, String pText) {
		if (pView.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (pView instanceof TextView && pText.contentEquals(((TextView) pView).getText())) {
			return (TextView) pView;
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				final TextView found = findText(((ViewGroup) pView).getChildAt(i), pText);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
