package de.evlator.gong.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import de.evlator.app.ContextProvider;
import de.evlator.gong.model.CrossDeviceCoupon;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.PaymentVault;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.BitmapCache;
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Calendar;

/**
 * Base of the app's Application: creates the session, follows the activity in front (aActivity), answers the
 * subscription questions from the payment vault and keeps the few app-wide settings the screens share.
 */
public abstract class AbstractApplication extends android.app.Application {

	private static final String PREFS = "application";
	private static final String PREF_STREAM_CHANNEL = "currentStreamChannel";
	private static final String PREF_STREAM_CHANNEL_GROUP = "streamChannelGroupWasSelected";
	private static final String PREF_TRACKING = "trackingEnabled";

	/**
	 * The activity started last and not yet stopped; null while the app is in the background.
	 */
	protected Activity aActivity;

	private int aStartedActivities;

	/**
	 * Local day (year * 1000 + day of year) the app data was created on.
	 */
	private int aCreatedDay;

	private static AbstractApplication sInstance;

	/**
	 * The running application, from its onCreate on.
	 */
	public static AbstractApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		sInstance = this;
		// The globals of the subclasses are set before anything else runs.
		onPreCreate();
		super.onCreate();
		aCreatedDay = dayOf(System.currentTimeMillis());
		// ContextProvider follows the activities from the first one on.
		ContextProvider.getContext();
		// The session makes itself the shared instance (AbstractSession.getInstance()).
		createSessionImpl();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				aStartedActivities++;
				aActivity = activity;
				onActivityStart(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				aActivity = activity;
				onActivityResume(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				onActivityPause(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (aStartedActivities > 0) {
					aStartedActivities--;
				}
				if (aActivity == activity) {
					aActivity = null;
				}
				onActivityStop(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * Runs first in onCreate, before the session exists; subclasses set their globals here and call super.
	 */
	protected void onPreCreate() {
	}

	protected abstract AbstractSession createSessionImpl();

	protected void onActivityStart(Activity activity) {
	}

	protected void onActivityResume(Activity activity) {
	}

	protected void onActivityPause(Activity activity) {
	}

	protected void onActivityStop(Activity activity) {
	}

	/**
	 * True while no activity of the app is started, i.e. the app's visible session has ended.
	 */
	boolean isInBackground() {
		return aStartedActivities == 0;
	}

	/**
	 * The loaded data belongs to the day the app started; on a later day the app has to start over.
	 */
	public boolean needsRestart() {
		return dayOf(System.currentTimeMillis()) != aCreatedDay;
	}

	private static int dayOf(long millis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
	}

	// ---------------------------------------------------------------------------------------------
	// start

	/**
	 * The intent of the first screen; the launcher and unknown links lead there.
	 */
	protected Intent getStartupIntent() {
		return new Intent(getMainAction()).setPackage(getPackageName());
	}

	/**
	 * The action of the app's main screen.
	 */
	protected String getMainAction() {
		return getPackageName() + ".action.MAIN";
	}

	// ---------------------------------------------------------------------------------------------
	// device and version

	public abstract boolean isTabletApp();

	public static boolean isTabletApp(Context context) {
		final Context app = context == null ? null : context.getApplicationContext();
		return app instanceof AbstractApplication && ((AbstractApplication) app).isTabletApp();
	}

	public String getAppVersion() {
		try {
			final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (Throwable t) {
			Log.e(this, t);
		}
		return "0";
	}

	public static String getAppVersion(Context context) {
		final Context app = context.getApplicationContext();
		if (app instanceof AbstractApplication) {
			return ((AbstractApplication) app).getAppVersion();
		}
		return "0";
	}

	public String getAppNameAndVersion() {
		return getApplicationInfo().loadLabel(getPackageManager()) + " (" + getAppVersion() + ")";
	}

	public static String getAppNameAndVersion(Context context) {
		final Context app = context.getApplicationContext();
		if (app instanceof AbstractApplication) {
			return ((AbstractApplication) app).getAppNameAndVersion();
		}
		return context.getPackageName();
	}

	/**
	 * Device and app facts appended to support mails.
	 */
	public String getAppInfo() {
		return "\n\n" + getAppNameAndVersion()
				+ "\nGerät: " + Build.MANUFACTURER + " " + Build.MODEL
				+ "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	// ---------------------------------------------------------------------------------------------
	// settings shared by the screens

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The streaming channel shown last, 0 for none.
	 */
	public static int getCurrentStreamChannel(Context context) {
		return prefs(context).getInt(PREF_STREAM_CHANNEL, 0);
	}

	public static void setCurrentStreamChannel(Context context, int channelId) {
		prefs(context).edit().putInt(PREF_STREAM_CHANNEL, channelId).apply();
	}

	/**
	 * The streaming channel group picked on another screen, -1 for none.
	 */
	public static int getStreamChannelGroupWasSelected(Context context) {
		return prefs(context).getInt(PREF_STREAM_CHANNEL_GROUP, -1);
	}

	public static void setStreamChannelGroupWasSelected(Context context, int channelGroupId) {
		prefs(context).edit().putInt(PREF_STREAM_CHANNEL_GROUP, channelGroupId).apply();
	}

	// ---------------------------------------------------------------------------------------------
	// tracking and consent

	/**
	 * Tracking follows the consent given in the consent dialog; without an answer it is off.
	 */
	public static boolean isTrackingEnabled(Context context) {
		return prefs(context).getBoolean(PREF_TRACKING, false);
	}

	public static void setTrackingEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(PREF_TRACKING, enabled).apply();
	}

	/**
	 * Counts a page view, only with the user's consent.
	 *
	 * @param hint what else describes the page view, null for nothing
	 * @param flags reserved, 0
	 */
	public static void trackPageView(Context context, String page, String hint, int flags) {
		if (page != null && isTrackingEnabled(context)) {
			Log.d(AbstractApplication.class, "page " + page + (hint != null ? " (" + hint + ")" : ""));
		}
	}

	public static void trackEvent(Context context, String category, String action, String label, float value) {
		if (isTrackingEnabled(context)) {
			Log.d(AbstractApplication.class, "event " + category + "/" + action + "/" + label + "=" + value);
		}
	}

	public static void trackPurchaseFinished(Context context, String sku) {
		trackEvent(context, "purchase", "finished", sku, 1f);
	}

	public void onCmpShowSubscriptionFaqClicked() {
	}

	public void onCmpShowSubscriptionClicked() {
	}

	public void onCmpShowPrivacyClicked() {
	}

	// ---------------------------------------------------------------------------------------------
	// images

	public static BitmapCache getBitmapCache(Context context) {
		return BitmapCache.getInstance(context.getResources(), context.getMainLooper());
	}

	// ---------------------------------------------------------------------------------------------
	// payment

	/**
	 * The store's public key; Helper.EMPTY_BYTE_ARRAY when the app has no store payment.
	 */
	protected byte[] getPaymentData() {
		return Helper.EMPTY_BYTE_ARRAY;
	}

	public boolean hasPaymentSubscriptionSupport() {
		final byte[] data = getPaymentData();
		return data != null && data != Helper.EMPTY_BYTE_ARRAY;
	}

	/**
	 * Coupons come from a store purchase on another device, so they need the same store support.
	 */
	public boolean hasCouponSubscriptionSupport() {
		return hasPaymentSubscriptionSupport();
	}

	public boolean hasSubscriptionSupport() {
		return hasPaymentSubscriptionSupport() || hasCouponSubscriptionSupport();
	}

	public boolean isPurchased(String sku) {
		return hasPaymentSubscriptionSupport() && PaymentVault.INSTANCE.isPurchased(sku);
	}

	public abstract boolean hasPaymentSubscription();

	protected boolean hasOldPaymentSubscription() {
		return false;
	}

	public CrossDeviceCoupon getCrossDeviceCoupon() {
		return hasCouponSubscriptionSupport() ? PaymentVault.getCrossDeviceCoupon() : null;
	}

	/**
	 * A coupon counts while it has not expired (seconds since the epoch).
	 */
	public boolean hasCouponSubscription() {
		final CrossDeviceCoupon coupon = getCrossDeviceCoupon();
		return coupon != null && coupon.getExpireTime() > System.currentTimeMillis() / 1000L;
	}

	public boolean hasSubscription() {
		return hasPaymentSubscription() || hasCouponSubscription();
	}

	public static boolean hasSubscription(Context context) {
		final Context app = context.getApplicationContext();
		return app instanceof AbstractApplication && ((AbstractApplication) app).hasSubscription();
	}

	public void refreshCrossDeviceToken(PaymentContext.OnPurchaseFinishedListener listener) {
		if (hasCouponSubscriptionSupport()) {
			PaymentVault.INSTANCE.refreshCrossDeviceToken(listener);
		}
	}

	/**
	 * Starts the store's purchase flow; false when the app has no store payment or the flow could not start.
	 */
	protected boolean startPurchaseSubscription(Activity activity, String sku, String developerPayload, IPurchaseActionListener listener) {
		if (!hasPaymentSubscriptionSupport()) {
			if (listener != null) {
				listener.onPurchaseFailed("Kauf wird nicht unterstützt.");
			}
			return false;
		}
		return PaymentVault.INSTANCE.startPurchaseSubscription(activity, sku, developerPayload, listener);
	}
}
