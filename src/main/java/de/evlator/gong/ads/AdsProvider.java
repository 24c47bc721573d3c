package de.evlator.gong.ads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

/**
 * Base for ad providers. Every callback has a no-op default, so a subclass overrides only what it
 * supports.
 */
public abstract class AdsProvider {

	private Application aApplication;

	protected AdsProvider() {
		super();
	}

	/**
	 * @hide
	 */
	protected static boolean getInheritBoolean(final String pKey, boolean pDefault, final JSONObject... pJsons) {
		// Later objects override earlier ones: the last non-null JSON holding the key wins. The
		// running value is passed on as the default, so an unparsable later value keeps the
		// earlier result.
		for (final JSONObject json : pJsons) {
			if (json != null && json.has(pKey)) {
				pDefault = optBoolean(json, pKey, pDefault);
			}
		}
		return pDefault;
	}

	/**
	 * json.optBoolean(pKey, pDefault) can't handle Ints.
	 *
	 * @return boolean parsed by json
	 */
	public static boolean optBoolean(final JSONObject pJson, final String pKey, final boolean pDefault) {
		// Accepts Boolean, "true"/"false" in any case, integer strings and numbers, where nonzero
		// means true. For example, "2" gives true, the number 0.5 truncates to 0 and gives false,
		// and "1.5" gives pDefault.
		if (pJson.has(pKey)) {
			final Object o = pJson.opt(pKey);
			if (o instanceof Boolean) {
				return ((Boolean) o).booleanValue();
			} else if (boolean.class.isInstance(o)) {
				return boolean.class.cast(o);
			} else if (o instanceof String) {
				if (((String) o).equalsIgnoreCase(Boolean.FALSE.toString())) {
					return false;
				}
				if (((String) o).equalsIgnoreCase(Boolean.TRUE.toString())) {
					return true;
				}
				try {
					return Integer.parseInt((String) o) == 0 ? false : true;
				} catch (final NumberFormatException e) {
					// not an integer, fall through
				}
			}
			if (o instanceof Number) {
				return ((Number) o).intValue() == 0 ? false : true;
			}
		}
		return pDefault;
	}

	/**
	 * @hide
	 */
	protected static String getInheritString(final String pKey, final JSONObject... pJsons) {
		String value = null;
		for (final JSONObject json : pJsons) {
			// The last object holding the key wins even when its value reads as null. For example,
			// "" in a later object replaces an earlier "abc" with null.
			if (json != null && json.has(pKey)) {
				value = optString(json, pKey);
			}
		}
		return value;
	}

	/**
	 * @hide
	 */
	protected static int getInheritInt(final String pKey, int pDefault, final JSONObject... pJsons) {
		int value = pDefault;
		for (final JSONObject json : pJsons) {
			if (json != null && json.has(pKey)) {
				// The previous result is the fallback, so an unparsable value in a later object
				// keeps the earlier value.
				value = optInt(json, pKey, value);
			}
		}
		return value;
	}

	/**
	 * NOTE: the returned value is <code>interned</code>!
	 */
	protected static String optString(final JSONObject pJson, final String pKey) {
		// An empty string and JSONObject.NULL both give null. Other values use toString(), so 5
		// gives "5". Interning makes equal contents return the same instance.
		if (pJson.has(pKey)) {
			final Object value = pJson.opt(pKey);
			if (value instanceof String) {
				if ((((String) value).length() == 0))
					return null;
                return ((String) value).intern();
			} else if (value != null && value != JSONObject.NULL) {
				// not a string, so use its toString() representation
				final String valueStr = value.toString();
				if (valueStr.length() > 0) {
                    return valueStr.intern();
				}
			}
		}
		return null;
	}

	/**
	 * Tries to get the value for the key, parsed on the following allowed parameters:<br>
	 * <ul>
	 * <li>null value</li>
	 * <li>null = {@link JSONObject#NULL}</li>
	 * <li>parsing a String</li>
	 * <li>numbers (double, float, int, ... or extended classes of java.lang.Number</li>
	 * </ul>
	 * ArrayList (sets, ...) or complex Objects in general won't be parsed.
	 */
	protected static int optInt(final JSONObject pJson, final String pKey, final int pDefault) {
		// "12" gives 12 and "1.5" gives pDefault. Other numbers go through intValue(), so 2.9
		// gives 2 and a long outside the int range wraps.
		if (pJson.has(pKey)) {
			final Object oValue = pJson.opt(pKey);
			if (oValue != null && oValue != JSONObject.NULL) {
				if (oValue instanceof String) {
					try {
						return Integer.parseInt((String) oValue);
					} catch (NumberFormatException e) {
						// value not parsable
					}
				} else if (int.class.isAssignableFrom(oValue.getClass())) {
					return int.class.cast(oValue);
				} else if (Integer.class.isAssignableFrom(oValue.getClass())) {
					return Integer.class.cast(oValue).intValue();
				} else if (oValue instanceof Number) {
					return ((Number) oValue).intValue();
				}
			}
		}
		return pDefault;
	}

	// ##################################################
	// ###
	// ### Helpers
	// ###
	/**
	 * Sets the layer type to software on API level 11 and above.
	 *
	 * @param pView The view which should render its data software based
	 * @hide
	 */
	protected static void setSoftwareLayer(final View pView) {
		// setLayerType exists only from API 11. Below that this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setSoftwareLayer_Honeycomb(pView);
		}
	}

	private static void setSoftwareLayer_Honeycomb(final View pView) {
		pView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	// ##################################################
	// ###
	// ### INTERNALS
	// ###
	public static void onLinkClicked(final Context pContext, final String pBrowserUrl) {
		if (TextUtils.isEmpty(pBrowserUrl)) {
			return;
		}

		// try to open the link
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pBrowserUrl));
			// A browser that honors this extra can reuse one window for links opened from this
			// app.
			intent.putExtra("com.android.browser.application_id", pContext.getPackageName());
			pContext.startActivity(intent);
		} catch (final ActivityNotFoundException anfe) {
			Log.e(pContext.getClass().getSimpleName(), anfe.getLocalizedMessage());
			// Only a missing handler is caught. The user gets a short toast and the link is
			// dropped.
			Toast.makeText(pContext, "Es konnte keine passende App gefunden werden.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This is the Application's instance of the provider's responsible class. This can be used to store a Context or
	 * similar stuff.
	 */
	protected final Application getApplication() {
		return aApplication;
	}

	/**
	 * This method checks and sets the application instance. If it changes, we'll also call
	 * {@link #onApplicationInitialized(Application)} so the provider can initialize themselves with
	 * {@link #getApplication()} to be available.
	 *
	 * @hide
	 * @param pContext {@link Application} or an {@link android.app.Activity} which is attached to an {@link
	 * Application}
	 */
	final void setApplication(final Context pContext) {
		Application app = null;
		// if it's the application instance, we're fine with it ...
		if (pContext instanceof Application) {
			app = (Application)pContext;
		} else {
			// ... if it's not, take the application context
			final Context applicationContext = pContext.getApplicationContext();
			if (applicationContext instanceof Application) {
				app = (Application)applicationContext;
			}
			else {
				// aApplication is left unchanged when no Application can be reached from the
				// context.
				Log.w("AdsProvider", "failed to get application from context");
				return;
			}
		}

		// secondary processes need their own WebView data directory
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName(app);
			String packageName = app.getPackageName();
			if (!TextUtils.isEmpty(processName) && !TextUtils.isEmpty(packageName) && !TextUtils.equals(processName, packageName)) {
				try {
					WebView.setDataDirectorySuffix(processName);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}

		// onApplicationInitialized() runs only when the instance changes, so repeated calls with
		// the same application don't re-initialize the provider.
		if (aApplication != app) {
			aApplication = app;
			onApplicationInitialized(app);
		}
	}

	private String getProcessName(final Application application) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Application.getProcessName();
		} else {
			ActivityManager manager = (ActivityManager) application.getSystemService("activity");
			// Returns null when no running process matches this pid.
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (processInfo.pid == android.os.Process.myPid()) {
					return processInfo.processName;
				}
			}
			return null;
		}
	}

	/**
	 * Called when an {@link android.app.Activity} is started. This is the place where the provider can use their
	 * Activity's instance.
	 */
	protected void onActivityStarted(final Activity pActivity) {
		// initialize the application from the activity if it isn't set yet
		if (aApplication == null) {
			// Each lifecycle hook sets the application lazily. An override that skips super can
			// leave getApplication() null.
			setApplication(pActivity);
		}
	}

	/**
	 * Called when an {@link Activity} of the Application's process was paused.
	 *
	 * @param pActivity The paused activity instance.
	 */
	protected void onActivityPaused(final Activity pActivity) {
		// initialize the application from the activity if it isn't set yet
		if (aApplication == null) {
			setApplication(pActivity);
		}
	}

	protected void onActivityResumed(final Activity pActivity) {
		// initialize the application from the activity if it isn't set yet
		if (aApplication == null) {
			setApplication(pActivity);
		}
	}

	/**
	 * Called when an {@link Activity} of the Application stopped.
	 *
	 * @param pActivity The stopped Activity
	 */
	protected void onActivityStopped(final Activity pActivity) {
		// initialize the application from the activity if it isn't set yet
		if (aApplication == null) {
			setApplication(pActivity);
		}
	}

	/**
	 * This method will get called when the {@link AdsFactory} needs to create another ad than the requested one. It
	 * will try to fallback to any other provider.
	 */
	protected final void fallbackView(final View pView) {
		// This only acts when the view sits directly in an AdsContainer. The factory rebuilds into
		// that same container from the placement, position, flags and extras stored on it.
		final AdsContainer parent = pView.getParent() instanceof AdsContainer ? (AdsContainer)pView.getParent() : null;
		if (parent != null) {
			AdsFactory
				.createView(parent.getContext(), parent.placement, parent.position, parent.flags, parent.sharedContext,
					parent.extraData, parent.getParent() instanceof AdsSharedView ? (AdsSharedView)parent.getParent()
							: null, parent);
		}
	}

	/**
	 * This method allows an interstitial to fallback to another ad.
	 *
	 * @see #fallbackView(View)
	 */
	protected final void fallbackInterstitial(final Context pContext, final Object pInterstitial) {
		AdsFactory.interstitialFallback(pContext, pInterstitial);
	}

	/**
	 * Provides you with a list of created AdsViews in which this provider has an ad to display.
	 */
	protected final List<AdsContainer> getViewsForActivity(final Activity pActivity) {
		return AdsFactory.getProviderViewsForActivity(pActivity, this);
	}

	// ##################################################
	// ###
	// ### Helper
	// ###
	@SuppressWarnings("unchecked")
	static <T> T findViewByClass(final View pView, final Class<T> pViewClass) {
		// Depth-first, checking the view itself before its children. Returns the first match, or
		// null if none is found.
		if (pViewClass.isInstance(pView)) return (T)pView;

		if (pView instanceof ViewGroup) {
			final ViewGroup viewGroup = (ViewGroup)pView;
			final int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; ++i) {
				final T view = findViewByClass(viewGroup.getChildAt(i), pViewClass);
				if (view != null)
					return view;
			}
		}

		return null;
	}

	/**
	 * This is for shorter debug outputs.
	 *
	 * @param pObject The object, e.g. the interstitial object
	 * @return Identity Hash to show
	 */
	@SuppressWarnings("unused")
	static String getIdentityFromObject(final Object pObject) {
		// The identity hash is only for logs; two objects may share a value.
		return pObject != null ? Integer.toHexString(System.identityHashCode(pObject)) : "NO OBJECT";
	}

	// ##################################################
	// ###
	// ### Provider callbacks
	// ###
	/**
	 * Called when the factory initializes the provider.
	 *
	 * @param pContext used to initialize the provider. Please be aware: this might either be a {@link android.app
	 * .Activity Activity} or directly the {@link android.app.Application Application}
	 */
	protected void initialize(final Context pContext) {
	}

	/**
	 * Called when the Application (= android.app.Application) instance is set or changed.
	 * Initialize all variables that need to be loaded once or need a Context instance.
	 *
	 * @param pApplication This is the instance of the application.
	 */
	protected void onApplicationInitialized(final Application pApplication) {
	}

	/**
	 * Tells whether the placement can be reused.
	 *
	 * @hide DO NOT OVERWRITE
	 */
	boolean reusablePlacement(final int pPosition, final Object pPlacement) {
		// Every placement counts as reusable unless this is overridden.
		return true;
	}

	/**
	 * This method is called when a new AdsView is requested.
	 *
	 * @param pContext The Context used to create the view.
	 * @param pViewData The prebuilt data from the factory
	 */
	protected View createView(final Context pContext, final int pPosition, final Object pViewData,
			final AdsExtraData pExtraData, final boolean pTestMode) {
		// The default null means this provider supplies no view.
		return null;
	}

	/**
	 * Parses the JSONObjects into a data object for a view.
	 *
	 * @hide Internal, do not use!
	 */
	protected Object parseViewData(final JSONObject... pJSONs) {
		return null;
	}

	/**
	 * Parses general provider data.
	 *
	 * @hide INTERNAL, DO NOT OVERWRITE!
	 */
	protected void parseGeneralData(final JSONObject pJSON) {
	}

	/**
	 * Called to refresh the ad of the given view.
	 *
	 * @return true if a refresh was started
	 */
	protected boolean onRefreshAd(final View pView) {
		// The default false means no refresh was started, so refresh() reports false.
		return false;
	}

	protected void onResumeAd(final View pView) {
	}

	protected void onPauseAd(final View pView) {
	}

	protected void onDestroyAd(final View pView) {
	}

	/**
	 * Called when the factory reaches a point where it has to pause all ads created. So you can do stuff like pausing
	 * animations.
	 */
	protected void onLastActivityStopped(final Activity pActivity) {
	}

	/**
	 * Called when the AdsFactory wants to return to Application with all ads from a provider. You may reset your
	 * provider now to be able to start refreshing ads.
	 */
	protected void regenerate() {
	}

	protected void trackAdLoad(final int pViewType, final String pName, final Long pProviderId) {
	}

	protected void trackAdLoaded(final int pViewType, final String pName, final Long pProviderId) {
	}

	protected void trackAdFailed(final int pViewType, final String pName, final Long pProviderId) {
	}

	/**
	 * Parses the created JSONObjects from the provider into an object, which can be stored with the Interstitial to can
	 * do its job later.
	 */
	protected Object parseInterstitialData(final JSONObject... pJSONs) {
		return null;
	}

	/**
	 * Called when the provider should load data of an Interstitial. In opposite to the Views an interstitial has only a
	 * context to refresh it.
	 */
	protected Object triggerInterstitial(final Context pContext, final Object pData) {
		return null;
	}

	/**
	 * Called when an Interstitial should show himself.
	 */
	protected void showInterstitial(final Context pContext, final Object pData) {
	}

	/**
	 * Called when an interstitial should revoke it's view.
	 */
	protected void revokeInterstitial(final Context pContext, final Object pData) {
	}
}
