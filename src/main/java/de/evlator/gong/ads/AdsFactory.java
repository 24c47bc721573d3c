/*
 * Static registry and dispatcher for ad providers: it holds the registered AdsProvider list,
 * passes app and activity lifecycle calls on to the providers, and turns a JSON config into
 * per-view-type placement tables. List screens ask whether a row position carries an ad and then
 * call createView. createView tries the placement's providers in order, wraps the result in an
 * AdsContainer with optional placeholder text and, when a shared context applies, in an
 * AdsSharedView. Interstitials go through a trigger, loaded, shown and closed cycle, with a
 * persisted minimum interval and fallback to the next provider. Providers and the tracking service
 * must be set before the first lifecycle, load or query call, because those calls close
 * registration and freeze the provider indices the parsed data depends on.
 */
package de.evlator.gong.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;

import de.evlator.ads.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members and a private constructor, so all state is process-wide and shared by every
 * screen.
 */
@SuppressWarnings({"unused"})
public class AdsFactory {

	// Placeholder bits that callers OR into the view type argument; they sit above the three bits
	// that VIEW_TYPE_MASK keeps.
	public static final int VIEW_PLACEHOLDER_TEXT = 1 << 4;
	public static final int VIEW_PLACEHOLDER_IF_EMPTY = 1 << 3;
	public static final int VIEW_PLACEHOLDER_MASK = VIEW_PLACEHOLDER_TEXT | VIEW_PLACEHOLDER_IF_EMPTY;

	// View types are indices, not single bits: ORing 1 through 7 gives 7, so VIEW_TYPE_MASK just
	// keeps the low three bits, and typeIndex - 1 selects the sPlacements slot.
	public static final int VIEW_TYPE_PROGRAM = 1;
	public static final int VIEW_TYPE_SEARCH = 2;
	public static final int VIEW_TYPE_TVPLANER = 3;
	public static final int VIEW_TYPE_DETAILS = 4;
	public static final int VIEW_TYPE_HIGHLIGHTS = 5;
	public static final int VIEW_TYPE_OVERVIEW = 6;
	public static final int VIEW_TYPE_GENERAL = 7;
	public static final int VIEW_TYPE_MASK = VIEW_TYPE_PROGRAM | VIEW_TYPE_SEARCH | VIEW_TYPE_TVPLANER | VIEW_TYPE_DETAILS | VIEW_TYPE_HIGHLIGHTS | VIEW_TYPE_OVERVIEW | VIEW_TYPE_GENERAL;

	// These two bits are stored directly in the low bits of sFlags by setEnabledInterstitialTypes.
	// They are tested against the flags passed to triggerInterstitial.
	public static final int INTERSTITIAL_TYPE_STARTUP = 1;
	public static final int INTERSTITIAL_TYPE_IN_APP = 2;
	public static final int INTERSTITIAL_TYPE_MASK = INTERSTITIAL_TYPE_STARTUP | INTERSTITIAL_TYPE_IN_APP;

	public static final int AD_TYPE_BANNER = 1;
	public static final int AD_TYPE_NATIVE = 2;
	public static final int AD_TYPE_INTERSTITIAL = 3;

	// Read from the flags remembered by triggerInterstitial; interstitialLoaded then calls
	// showInterstitial at once.
	public static final int INTERSTITIAL_SHOW_WHEN_READY = 1 << 2;

	// Type bit that asks createView to use the per-Context shared context when the caller passes
	// none.
	public static final int ADS_SHARED_CONTEXT = 1 << 5;

	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {
			VIEW_TYPE_PROGRAM,
			VIEW_TYPE_SEARCH,
			VIEW_TYPE_TVPLANER,
			VIEW_TYPE_DETAILS,
			VIEW_TYPE_HIGHLIGHTS,
			VIEW_TYPE_OVERVIEW,
			VIEW_TYPE_GENERAL,
	})
	public @interface ViewType {
	}

	// Internal bits of sFlags, starting at bit 3 so they never collide with the interstitial type
	// bits 0 and 1.
	private static final int FLAG_ENABLED = 1 << 3;
	private static final int FLAG_USE_ADS_SHARED_CONTEXT = 1 << 4;
	private static final int FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW = 1 << 5;

	// Replaced with a new array on every registration and never changed in place, so loops
	// elsewhere always walk a stable snapshot. Indices into this array are the provider indices
	// stored in placement data.
	static AdsProvider[] sAdsProviders = new AdsProvider[]{};
	private static boolean sNoMoreRegistrations;
	private static TrackingService sTrackingService;
	// Number of started activities that have not stopped yet; the change from 0 to 1 counts as an
	// app start.
	private static int sActivityCount;
	private static int sFlags = FLAG_ENABLED;

	private static final int COUNT_TYPE_BANNER_INTERSTITIAL = 0;
	private static final int COUNT_TYPE_TRAILER = 1;

	private static int sMinimumBannerAppStarts;
	private static int sMinimumInterstitialAppStarts;
	private static int sMinimumTrailerAppStarts;
	// Holds the banner/interstitial counter at index 0 and the trailer counter at index 1. It
	// stays null until the first onActivityStarted, so every ad query returns its "no ad" answer
	// before then.
	private static int[] sAppStartCounts;

	// One slot for each value of typeIndex - 1; load fills only the first seven, so the eighth
	// keeps EMPTY.
	private static final PlacementData[][] sPlacements = new PlacementData[8][];
	private static final InterstitialContext sInterstitialData = new InterstitialContext();
	// Keyed weakly by Context, so an activity's shared context goes away once the activity is
	// garbage collected.
	private static final WeakHashMap<Context, AdsSharedContext> sSharedContexts = new WeakHashMap<>();

	// Result of merging each provider's reusablePlacement answer: only yes gives ALLOWED, only no
	// gives DENIED, both give MIXED, and no provider data leaves NOT_SET.
	static final int REUSABLE_NOT_SET = -1;
	static final int REUSABLE_DENIED = 0;
	static final int REUSABLE_ALLOWED = 1;
	static final int REUSABLE_MIXED = 2;

	static {
		// Starts every slot as the shared empty array, so lookups never meet a null slot before
		// load runs.
		for (int i = 0; i < sPlacements.length; i++) {
			sPlacements[i] = PlacementData.EMPTY;
		}
	}

	private AdsFactory() {
	}

	// Ignored after registration has closed, and a provider that is already registered by identity
	// is not added again.
	public static void registerProvider(AdsProvider provider) {

		// Unsynchronized fast path; the check is repeated under the lock because another thread
		// may close registration in between.
		if (sNoMoreRegistrations) {

			return;
		}

		synchronized (AdsFactory.class) {

			if (sNoMoreRegistrations) {

				return;
			}

			for (AdsProvider registered : sAdsProviders) {

				if (registered == provider) {

					return;
				}
			}

			// Copy on write: build a new array one slot longer and publish it with a single
			// assignment.
			AdsProvider[] providers = new AdsProvider[sAdsProviders.length + 1];

			if (sAdsProviders.length > 0) System.arraycopy(sAdsProviders, 0, providers, 0, sAdsProviders.length);

			providers[sAdsProviders.length] = provider;

			sAdsProviders = providers;
		}
	}

	// Called first by nearly every public entry point. After it runs, the provider array length
	// cannot change, so providerData arrays built by load stay the same length as sAdsProviders.
	private static void closeRegistrations() {

		if (sNoMoreRegistrations) {

			return;
		}

		synchronized (AdsFactory.class) {

			if (sNoMoreRegistrations) {

				return;
			}

			sNoMoreRegistrations = true;
		}
	}

	// Needs both the enabled flag and a reached app-start minimum; unlike isEnabled it does not
	// require any provider.
	public static boolean willShowAds() {

		return (sFlags & FLAG_ENABLED) != 0 && sAppStartCounts != null && sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] >= sMinimumBannerAppStarts;
	}

	public static boolean willShowTrailerAds() {

		return (sFlags & FLAG_ENABLED) != 0 && sAppStartCounts != null && sAppStartCounts[COUNT_TYPE_TRAILER] >= sMinimumTrailerAppStarts;
	}

	// True only when ads are switched on and at least one provider has registered.
	public static boolean isEnabled() {

		return (sFlags & FLAG_ENABLED) != 0 && sAdsProviders.length > 0;
	}

	public static void setEnabled(boolean enabled) {

		// Despite its name, noop is true exactly when the stored state differs from the request:
		// enabled true with the bit clear gives true == true. The block below therefore runs only
		// on a real change.
		boolean noop = (sFlags & FLAG_ENABLED) == 0 == enabled;

		if (noop) {

			boolean reallyEnabled = false;

			synchronized (AdsFactory.class) {

				noop = (sFlags & FLAG_ENABLED) == 0 == enabled;

				if (noop) {

					sFlags &= ~FLAG_ENABLED;
					sFlags |= enabled ? FLAG_ENABLED : 0;

					reallyEnabled = true;
				}
			}

			if (reallyEnabled) {

				// After an actual switch, each shared context drops its targets so views built
				// under the old state are not reused.
				for (AdsSharedContext sharedContext : sSharedContexts.values()) {

					sharedContext.clearTargets();
				}
			}
		}
	}

	public static void setUseAdsSharedContext(boolean useSharedAdContext) {

		// The same changed-state test as in setEnabled, applied to the shared-context bit.
		boolean noop = (sFlags & FLAG_USE_ADS_SHARED_CONTEXT) == 0 == useSharedAdContext;

		if (noop) {

			synchronized (AdsFactory.class) {

				noop = (sFlags & FLAG_USE_ADS_SHARED_CONTEXT) == 0 == useSharedAdContext;

				if (noop) {

					sFlags &= ~FLAG_USE_ADS_SHARED_CONTEXT;
					sFlags |= useSharedAdContext ? FLAG_USE_ADS_SHARED_CONTEXT : 0;
				}
			}
		}
	}

	public static void setUseAdsSharedContextForExternalView(boolean useSharedAdContextForExternalView) {

		boolean noop = (sFlags & FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW) == 0 == useSharedAdContextForExternalView;

		if (noop) {

			synchronized (AdsFactory.class) {

				noop = (sFlags & FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW) == 0 == useSharedAdContextForExternalView;

				if (noop) {

					sFlags &= ~FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW;
					sFlags |= useSharedAdContextForExternalView ? FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW : 0;
				}
			}
		}
	}

	// Can only be set while registration is still open; later calls are ignored.
	public static void setTrackingService(TrackingService trackingService) {

		if (sNoMoreRegistrations) {

			return;
		}

		sTrackingService = trackingService;
	}

	// Closes registration even when ads are disabled, so the provider list is frozen from here on.
	public static void triggerInitialize(Context context) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) {

			return;
		}

		for (AdsProvider ads : sAdsProviders) {

			ads.initialize(context);
		}
	}

	public static void onApplicationContext(Context context) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) {

			return;
		}

		for (AdsProvider ads : sAdsProviders) {

			ads.setApplication(context);
		}
	}

	// Provider callbacks depend on the enabled flag, but app-start counting below runs regardless
	// of it.
	public static void onActivityStarted(Activity activity) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) != 0) {

			for (AdsProvider ads : sAdsProviders) {

				ads.onActivityStarted(activity);
			}
		}

		// The post-increment compares the old value, so only the first activity to start after all
		// had stopped counts as an app start.
		if (sActivityCount++ == 0) {

			SharedPreferences prefs = activity.getSharedPreferences("ads", Context.MODE_PRIVATE);

			// Counters are read from the "ads" preferences once per process and clamped to at
			// least 0.
			if (sAppStartCounts == null) {

				sAppStartCounts = new int[]{
						Math.max(0, prefs.getInt("appstartCount", 0)),
						Math.max(0, prefs.getInt("trailerAppstartCount", 0)),
				};
			}

			// The counter only grows while it is below either minimum and then stops. For example,
			// with a banner minimum of 3 and an interstitial minimum of 5 it rises to 5 and
			// preference writes end.
			if (sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts || sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumInterstitialAppStarts) {

				prefs.edit().putInt("appstartCount", ++sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL]).apply();
			}

			// The trailer counter is separate and stops at its own minimum.
			if (sAppStartCounts[COUNT_TYPE_TRAILER] < sMinimumTrailerAppStarts) {

				prefs.edit().putInt("trailerAppstartCount", ++sAppStartCounts[COUNT_TYPE_TRAILER]).apply();
			}
		}
	}

	public static void onActivityPaused(Activity activity) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) {

			return;
		}

		for (AdsProvider ads : sAdsProviders) {

			ads.onActivityPaused(activity);
		}
	}

	public static void onActivityResumed(Activity activity) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) {

			return;
		}

		for (AdsProvider ads : sAdsProviders) {

			ads.onActivityResumed(activity);
		}
	}

	public static void onActivityStopped(Activity activity) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) != 0) {

			for (AdsProvider ads : sAdsProviders) {

				ads.onActivityStopped(activity);
			}
		}

		{ // reset shared context on stop
			// A shared context is cleared on every stop, so it is rebuilt when the activity
			// returns.
			AdsSharedContext sharedContext = sSharedContexts.get(activity);
			if (sharedContext != null) sharedContext.clearTargets();
		}

		// The guard keeps the count from going negative on an unmatched stop.
		if (sActivityCount > 0) sActivityCount--;

		// Providers hear about the last stop only while ads are enabled, but the count drops in
		// either case.
		if (sActivityCount == 0 && (sFlags & FLAG_ENABLED) != 0) {

			for (AdsProvider ads : sAdsProviders) {

				ads.onLastActivityStopped(activity);
			}
		}
	}

	public static void regenerate() {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) {

			return;
		}

		for (AdsProvider ads : sAdsProviders) {

			ads.regenerate();
		}
	}

	// Rebuilds all placement tables and the interstitial data from config. A null config, or a
	// missing section, empties the matching tables.
	public static void load(JSONObject config) {

		closeRegistrations();

		// Each provider parses its general section only when a config exists.
		if (config != null) {

			// load provider specific general data

			for (AdsProvider ads : sAdsProviders) {

				ads.parseGeneralData(config);
			}
		}

		JSONObject adsConfig = config == null ? null : config.optJSONObject(PROP_ADS_CATEGORY_LISTING);

		if (adsConfig == null) {

			for (int i = 0; i < sPlacements.length; i++) {

				sPlacements[i] = PlacementData.EMPTY;
			}
		}
		else {

			// Order matches view types 1 to 7, so index i holds type i + 1.
			String[] placementTypes = new String[]{
					PROP_ADS_CATEGORY_LISTING_PROGRAM,
					PROP_ADS_CATEGORY_LISTING_SEARCH,
					PROP_ADS_CATEGORY_LISTING_TVPLANER,
					PROP_ADS_CATEGORY_DETAILS,
					PROP_ADS_CATEGORY_HIGHLIGHTS,
					PROP_ADS_CATEGORY_OVERVIEW,
					PROP_ADS_CATEGORY_GENERAL,
			};

			for (int i = 0; i < placementTypes.length; i++) {

				PlacementData[] typePlacements = PlacementData.EMPTY;
				JSONArray typePlacementArray = adsConfig.optJSONArray(placementTypes[i]);

				if (typePlacementArray != null) {

					// End position of the previous placement in this list; -1 means no placement
					// yet, so the first one can start at 0.
					int currentEnd = -1;
					int len = typePlacementArray.length();

					for (int j = 0; j < len; j++) {

						JSONObject adData = typePlacementArray.optJSONObject(j);

						if (adData != null) {

							int reusable = REUSABLE_NOT_SET;
							PlacementData placement = new PlacementData();
							Object[] providerData = null;
							int singleProvider = -1;

							// Asks every provider for its own view data; providers that return
							// null are left out of this placement.
							for (int k = 0; k < sAdsProviders.length; k++) {

								Object data = sAdsProviders[k].parseViewData(config, adsConfig, adData);

								if (data != null) {

									// The view type is passed as i + 1 so the provider answers for
									// the right type.
									if (sAdsProviders[k].reusablePlacement(i + 1, data)) {

										if (reusable == REUSABLE_NOT_SET) reusable = REUSABLE_ALLOWED;
										else if (reusable == REUSABLE_DENIED) reusable = REUSABLE_MIXED;
									}
									else {

										if (reusable == REUSABLE_NOT_SET) reusable = REUSABLE_DENIED;
										else if (reusable == REUSABLE_ALLOWED) reusable = REUSABLE_MIXED;
									}

									// Sized to the full provider array so slot k always belongs to
									// provider k; it stays null when no provider returned data.
									if (providerData == null) providerData = new Object[sAdsProviders.length];

									providerData[k] = data;

									// singleProvider goes -1 for none, then k for the first hit,
									// then -2 once a second provider hits; below, -2 becomes -1 as
									// well.
									singleProvider = singleProvider == -1 ? k : -2;
								}
							}

							// After is clamped to 0 or more and repeat to -1 or more; a repeat of
							// -1 means the placement repeats without end.
							placement.after = Math.max(0, AdsProvider.optInt(adData, PROP_ADS_AFTER, 0));
							placement.repeat = Math.max(-1, AdsProvider.optInt(adData, PROP_ADS_REPEAT, 0));
							// Heights are read through AdsProvider.getInheritInt with the root
							// config, the listing section and the item, and clamped to 0 or more.
							placement.placeholderMinHeight = Math.max(0, AdsProvider.getInheritInt(PROP_ADS_PLACEMENT_MIN_HEIGHT, 0, config, adsConfig, adData));
							placement.placeholderMaxHeight = Math.max(0, AdsProvider.getInheritInt(PROP_ADS_PLACEMENT_MAX_HEIGHT, 0, config, adsConfig, adData));

							placement.providerData = providerData;
							placement.singleProvider = singleProvider == -2 ? -1 : singleProvider;
							placement.reusable = reusable;

							// The array grows by one for each item. Items with no provider data
							// are kept, so they can still show placeholders.
							PlacementData[] newTypePlacements = new PlacementData[typePlacements.length + 1];
							System.arraycopy(typePlacements, 0, newTypePlacements, 0, typePlacements.length);
							typePlacements = newTypePlacements;
							typePlacements[typePlacements.length - 1] = placement;

							// Worked example: the first item with after 3 and repeat 2 gives start
							// max(3 - 1, 0) = 2 and end 2 + 3 * 2 = 8, so positions 2, 5 and 8
							// match. A next item with after 4 then starts at max(4 + 8, 9) = 12.
							// Every start is above the previous end, so the list stays sorted.
							placement.start = Math.max(placement.after + currentEnd, currentEnd + 1);

							// An endless placement covers every later position, so the remaining
							// items in this list are not read.
							if (placement.repeat == -1) {

								placement.end = Integer.MAX_VALUE;

								break;
							}

							// With after 0 the end equals the start, so such an item covers a
							// single position.
							currentEnd = placement.end = placement.start + placement.after * placement.repeat;
						}
					}

				}

				// The table is replaced as a whole, so a placement object from an earlier load
				// never equals a current one by identity.
				sPlacements[i] = typePlacements;
			}
		}

		// When the interstitial section is missing, only the provider data and singleProvider are
		// reset; interval and lastShown keep their values.
		adsConfig = config == null ? null : config.optJSONObject(PROP_ADS_CATEGORY_INTERSTITIAL);

		if (adsConfig == null) {

			sInterstitialData.providerData = null;
			sInterstitialData.singleProvider = -1;
		}
		else {

			Object[] providerData = null;
			int singleProvider = -1;

			for (int j = 0; j < sAdsProviders.length; j++) {

				Object data = sAdsProviders[j].parseInterstitialData(config, adsConfig);

				if (data != null) {

					if (providerData == null) providerData = new Object[sAdsProviders.length];

					providerData[j] = data;

					// Same -1, k, -2 encoding as for listing placements.
					singleProvider = singleProvider == -1 ? j : -2;
				}
			}

			sInterstitialData.providerData = providerData;
			// Config gives seconds, stored as milliseconds; for example 300 becomes 300000.
			sInterstitialData.interval = Math.max(0, AdsProvider.optInt(adsConfig, PROP_ADS_INTERVAL, 0) * 1000L);
			sInterstitialData.singleProvider = singleProvider == -2 ? -1 : singleProvider;
		}
	}

	public static boolean hasPlacementAtPosition(int position, @ViewType int type) {

		return getPlacementIndexAtPosition(position, type) >= 0;
	}

	// Returns the index into the type's placement list of the placement that puts an ad at this
	// row position, or -1.
	public static int getPlacementIndexAtPosition(int position, @ViewType int type) {

		closeRegistrations();

		if (position < 0) return -1;

		int typeIndex = type & VIEW_TYPE_MASK;

		// Same gate as createView: no type, disabled, counters not loaded yet, or too few app
		// starts all mean no ad.
		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return -1;
		}

		// Placements are sorted by start, so the scan stops at the first one that starts after the
		// position.
		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return -1;

		for (int i = 0; i < placements.length; i++) {

			PlacementData placement = placements[i];

			if (placement.start > position) return -1;
			if (placement.start <= position && placement.end >= position) {

				// Inside a placement's range, a position matches only on its stride; for example
				// with start 2 and after 3, position 6 lies in the range but (6 - 2) % 3 = 1, so
				// it returns -1.
				if (placement.after == 0 || (position - placement.start) % placement.after == 0) {

					return i;
				}

				return -1;
			}
		}

		return -1;
	}

	// Maps a matching placement to its rank among distinct placements, in order of first
	// appearance, so equal placements share one index.
	public static int getUniquePlacementIndexAtPosition(int position, @ViewType int type) {

		int placementIndex = getPlacementIndexAtPosition(position, type);

		if (placementIndex < 0) return -1;

		int typeIndex = type & VIEW_TYPE_MASK;
		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return -1;

		// Worked example: for placements A, B, A2, C, where A2 equals A, a position in C gives
		// index 3. A2 repeats A, so shrink is 1 and the result is 2. A position in A2 maps first
		// to 0 and returns 0.
		int shrink = 0;

		// An equal placement earlier in the array shares its index with the target.
		for (int i = 0; i < placementIndex; i++) {

			if (placements[i].equals(placements[placementIndex])) {

				placementIndex = i;

				break;
			}
		}

		// For each earlier placement, one is subtracted if an equal placement (same heights and
		// provider data) precedes it.
		for (int i = 0; i < placementIndex; i++) {

			PlacementData current = placements[i];

			for (int j = 0; j < i; j++) {

				if (current.equals(placements[j])) {

					shrink++;

					break;
				}
			}
		}

		int index = placementIndex - shrink;

		return index >= 0 ? index : -1;
	}

	// Counts distinct placements for a type; it agrees with the indices from
	// getUniquePlacementIndexAtPosition.
	public static int getUniquePlacementCount(@ViewType int type) {

		closeRegistrations();

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return 0;
		}

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return 0;

		int shrink = 0;

		// A placement is left out of the count when an equal one follows it; for A, B, A2, C the
		// count is 4 - 1 = 3.
		for (int i = 0; i < placements.length; i++) {

			PlacementData current = placements[i];

			for (int j = i + 1; j < placements.length; j++) {

				if (current.equals(placements[j])) {

					shrink++;

					break;
				}
			}
		}

		return placements.length - shrink;
	}

	public static View createView(Context context, int position, @ViewType int type) {

		return createView(context, position, type, null, null);
	}

	public static View createView(Context context, int position, @ViewType int type, AdsExtraData extraData) {

		return createView(context, position, type, null, extraData);
	}

	public static View createView(Context context, int position, @ViewType int type, AdsSharedContext sharedContext) {

		return createView(context, position, type, sharedContext, null);
	}

	// Public entry point. It finds the placement covering the position and hands the internal
	// createView a 1-based ordinal of this ad slot across all placements of the type.
	public static View createView(Context context, int position, @ViewType int type, AdsSharedContext sharedContext, AdsExtraData extraData) {

		closeRegistrations();

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return null;
		}

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return null;

		// Running ordinal: each earlier placement covers repeat + 1 ads. In the example from load,
		// position 8 gives 1 + (8 - 2) / 3 = 3 and position 12 gives 1 + 3 = 4.
		int position_ = 1;

		for (int i = 0; i < placements.length; i++) {

			PlacementData placement = placements[i];

			if (placement.start > position) return null;
			if (placement.start <= position && placement.end >= position) {
				// With after 0 each position in range is its own slot, so the ordinal goes up by
				// one per position.
				if (placement.after == 0)
					return createView(context, placement, position_ + position - placement.start, type, sharedContext, extraData, null, null);
				if ((position - placement.start) % placement.after == 0)
					return createView(context, placement, position_ + (position - placement.start) / placement.after, type, sharedContext, extraData, null, null);
				return null;
			}

			// Skipping a placement adds its repeat + 1 ad slots; an endless placement is never
			// skipped because it covers every later position.
			position_ += placement.repeat + 1;
		}

		return null;
	}

	// Also used to refill an existing wrapper. If oldWrapper is given, the provider search
	// continues after the provider it last used, so a failed ad falls through to the next
	// provider. It returns the shared view, the wrapper, or null when nothing was built.
	static View createView(Context context, PlacementData placement, int position, @ViewType int type, AdsSharedContext sharedContext, AdsExtraData extraData, AdsSharedView oldSharedView, AdsContainer oldWrapper) {

		// A placement with no provider data and no placeholder flag skips all work and returns
		// what was passed in.
		if (placement.providerData != null || (type & VIEW_PLACEHOLDER_MASK) != 0) {

			// The global flag replaces even a shared context passed by the caller with the
			// per-Context one. The type bit only fills in a missing context.
			if ((sharedContext == null && (type & ADS_SHARED_CONTEXT) != 0) || (sFlags & FLAG_USE_ADS_SHARED_CONTEXT) != 0) {
				sharedContext = sSharedContexts.get(context);
				if (sharedContext == null) {
					sSharedContexts.put(context, sharedContext = AdsSharedContext.create());
				}
			}

			// When the shared context already holds this placement and reuse is not denied, a new
			// empty AdsSharedView is returned and no provider is asked for a view.
			if (sharedContext != null && oldSharedView == null && placement.reusable != REUSABLE_DENIED && sharedContext.contains(placement)) {

				oldSharedView = new AdsSharedView(context, sharedContext, placement);
				oldSharedView.flags = type;
				oldSharedView.position = position;
				oldSharedView.extraData = extraData;

				return oldSharedView;
			}

			View newView = null;
			// A provider index equal to the array length means no provider is left.
			int currentProvider = sAdsProviders.length;
			boolean singleProvider = false;

			if (placement.providerData != null) {

				// Starts after the wrapper's previous provider, or at 0 for a new view.
				currentProvider = oldWrapper != null ? oldWrapper.provider + 1 : 0;

				// With exactly one provider the true flag is passed, and a retry asks that same
				// provider again. A null result marks the providers as used up; providerData has
				// the same length as sAdsProviders.
				if (placement.singleProvider >= 0) {

					singleProvider = true;
					currentProvider = placement.singleProvider;
					newView = sAdsProviders[currentProvider].createView(context, position, placement.providerData[currentProvider], extraData, true);

					if (newView == null) currentProvider = placement.providerData.length;
				}
				else {

					// Tries the providers in order and takes the first one that returns a view.
					for (; currentProvider < placement.providerData.length; currentProvider++) {

						if (placement.providerData[currentProvider] == null) continue;

						newView = sAdsProviders[currentProvider].createView(context, position, placement.providerData[currentProvider], extraData, false);

						if (newView != null) break;
					}
				}
			}

			// Refill case in which every provider failed. The wrapper then shows a fresh
			// placeholder, keeps its existing placeholder, or collapses to an empty view with min
			// height 0.
			if (newView == null && oldWrapper != null && currentProvider == sAdsProviders.length) {

				if ((type & VIEW_PLACEHOLDER_IF_EMPTY) != 0) {

					oldWrapper.removeAllViews();

					View.inflate(context, R.layout.listingad_placeholder_text, oldWrapper);

					oldWrapper.placeholderCount = oldWrapper.getChildCount();
				}
				else if ((type & VIEW_PLACEHOLDER_TEXT) != 0 && oldWrapper.getChildCount() > oldWrapper.placeholderCount) {

					oldWrapper.removeViews(oldWrapper.placeholderCount, oldWrapper.getChildCount() - oldWrapper.placeholderCount);
				}
				else {

					oldWrapper.removeAllViews();
					oldWrapper.setMinHeight(0);
				}
			}

			// A new wrapper is built only when there is a view or a placeholder to show, so a
			// plain failure returns null.
			if (oldWrapper == null && (newView != null || (type & VIEW_PLACEHOLDER_MASK) != 0)) {

				oldWrapper = new AdsContainer(context);
				// Configured heights are treated as dip and converted to pixels for the current
				// display.
				oldWrapper.setMaxHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.placeholderMaxHeight, context.getResources().getDisplayMetrics()));
				oldWrapper.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.placeholderMinHeight, context.getResources().getDisplayMetrics()));
				oldWrapper.flags = type;
				oldWrapper.placement = placement;
				oldWrapper.position = position;
				oldWrapper.extraData = extraData;

				// Precedence groups this as: text placeholder when the view is not an
				// IUnderstitial or the type is details, or a placeholder when there is no view and
				// the if-empty flag is set.
				if ((type & VIEW_PLACEHOLDER_TEXT) != 0 && (!(newView instanceof IUnderstitial) || (type & VIEW_TYPE_MASK) == VIEW_TYPE_DETAILS) || newView == null && (type & VIEW_PLACEHOLDER_IF_EMPTY) != 0) {

					View.inflate(context, R.layout.listingad_placeholder_text, oldWrapper);

					oldWrapper.placeholderCount = oldWrapper.getChildCount();
				}

				oldWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// The wrapper records which provider filled it and when, which a later refill uses to
			// continue the search.
			if (oldWrapper != null) {

				oldWrapper.provider = currentProvider;
				oldWrapper.singleProvider = singleProvider;
				oldWrapper.providerChanged = SystemClock.elapsedRealtime();

				// Children above placeholderCount belong to the previous provider view and are
				// removed before the new one is added; placeholder children stay.
				if (oldWrapper.getChildCount() > oldWrapper.placeholderCount) {

					oldWrapper.removeViews(oldWrapper.placeholderCount, oldWrapper.getChildCount() - oldWrapper.placeholderCount);
				}

				oldWrapper.setExtraData(extraData);

				if (newView != null) {

					// A nested AdsContainer from a provider gets the same extra data as the outer
					// wrapper.
					if (newView instanceof AdsContainer) ((AdsContainer) newView).setExtraData(extraData);

					oldWrapper.addView(newView);
				}

				if (sharedContext != null) {

					if (oldSharedView == null) {

						// A wrapper that already sits inside an AdsSharedFlotsamContainer is
						// returned as is and is not wrapped again.
						if (oldWrapper.getParent() instanceof AdsSharedFlotsamContainer) return oldWrapper;

						oldSharedView = new AdsSharedView(context, sharedContext, placement);
						oldSharedView.flags = type;
						oldSharedView.position = position;
						oldSharedView.extraData = extraData;
					}

					// An existing shared view that already holds a child keeps it; the wrapper is
					// only attached to an empty one.
					if (oldSharedView.getChildCount() == 0) {

						oldSharedView.addView(oldWrapper);
					}

					return oldSharedView;
				}
			}
		}

		return oldSharedView == null ? oldWrapper : oldSharedView;
	}

	// Returns the configured max height unconverted, the same number createView treats as dip, or
	// WRAP_CONTENT when no ad sits at the position.
	public static int getMaxHeightForPlacement(int position, @ViewType int type) {

		closeRegistrations();

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return ViewGroup.LayoutParams.WRAP_CONTENT;

		for (int i = 0; i < placements.length; i++) {

			PlacementData placement = placements[i];

			if (placement.start > position) return ViewGroup.LayoutParams.WRAP_CONTENT;
			if (placement.start <= position && placement.end >= position) {

				if (placement.after == 0 || (position - placement.start) % placement.after == 0) {

					return placement.placeholderMaxHeight;
				}

				return ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		}

		return ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	// Compares by PlacementData.equals, so a view built for an equal placement at another position
	// counts as a match and can be rebound.
	public static boolean equals(View oldView, int position, @ViewType int type) {

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return false;
		}

		boolean sharedView = oldView instanceof AdsSharedView;

		if (!(sharedView || (oldView instanceof AdsContainer))) return false;

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return false;

		for (int i = 0; i < placements.length; i++) {

			PlacementData placement = placements[i];

			if (placement.start > position) return false;
			if (placement.start <= position && placement.end >= position) {

				if (placement.after == 0 || (position - placement.start) % placement.after == 0) {

					return placement.equals(sharedView ? ((AdsSharedView) oldView).placement : ((AdsContainer) oldView).placement);
				}

				return false;
			}
		}

		return false;
	}

	// Identity check against the current table; views built before the last load no longer match.
	static boolean isPlacement(View view, @ViewType int type) {

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return false;
		}

		boolean sharedView = view instanceof AdsSharedView;

		if (!sharedView && !(view instanceof AdsContainer)) return false;

		PlacementData placement = sharedView ? ((AdsSharedView) view).placement : ((AdsContainer) view).placement;

		if (placement == null) return false;

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return false;

		for (PlacementData candidate : placements) {

			if (placement == candidate) return true;
		}

		return false;
	}

	// Same identity check as the View overload, for a bare placement.
	static boolean isPlacement(PlacementData placement, @ViewType int type) {

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return false;
		}

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return false;

		for (PlacementData candidate : placements) {

			if (placement == candidate) return true;
		}

		return false;
	}

	// Same position test as getPlacementIndexAtPosition, returning a boolean.
	public static boolean hasAdViewAtPosition(int position, @ViewType int type) {

		closeRegistrations();

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return false;
		}

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return false;

		for (int i = 0; i < placements.length; i++) {

			PlacementData placement = placements[i];

			if (placement.start > position) return false;
			if (placement.start <= position && placement.end >= position) {

				return placement.after == 0 || (position - placement.start) % placement.after == 0;
			}
		}

		return false;
	}

	// True when any placement of the type has repeat -1, so ads continue down an endless list.
	public static boolean isInfinitePlacement(int type) {

		closeRegistrations();

		int typeIndex = type & VIEW_TYPE_MASK;

		if (typeIndex == 0
				|| (sFlags & FLAG_ENABLED) == 0
				|| sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumBannerAppStarts) {

			return false;
		}

		PlacementData[] placements = sPlacements.length < typeIndex ? null : sPlacements[typeIndex - 1];

		if (placements == null || placements.length == 0) return false;

		for (PlacementData placement : placements) {

			if (placement.repeat == -1) return true;
		}

		return false;
	}

	// Starts loading an interstitial with the first provider that accepts. It returns true when a
	// load is under way, and false when gated, when one is already in flight, or when the interval
	// has not passed.
	public static boolean triggerInterstitial(Context context, int flags, AdsInterstitialListener listener) {

		closeRegistrations();

		// Interstitials use their own app-start minimum, and at least one requested type bit must
		// be enabled through setEnabledInterstitialTypes.
		if (sAppStartCounts == null
				|| sAppStartCounts[COUNT_TYPE_BANNER_INTERSTITIAL] < sMinimumInterstitialAppStarts
				|| context == null
				|| (sFlags & FLAG_ENABLED) == 0
				|| (sFlags & flags & INTERSTITIAL_TYPE_MASK) == 0) {

			return false;
		}

		// Only one interstitial can be in flight until it is revoked or closed.
		if (sInterstitialData.currentProviderContext != null) return false;

		Object[] providerData = sInterstitialData.providerData;

		if (providerData == null) return false;

		// -1 means the last time has not been read yet; the stored default 0 means none has been
		// shown.
		if (sInterstitialData.lastShown == -1L) {

			sInterstitialData.lastShown = context.getSharedPreferences("ads", Context.MODE_PRIVATE).getLong("lastInterstitial", 0);
		}

		// Example: with an interval of 300000 ms and a last show 100 s ago, now - 300000 is still
		// below lastShown, so the call returns false.
		if (sInterstitialData.lastShown > 0 && System.currentTimeMillis() - sInterstitialData.interval < sInterstitialData.lastShown) {

			return false;
		}

		// provider is -1 for a fresh trigger, so the search starts at 0. After a fallback it
		// starts after the provider that failed.
		for (int i = sInterstitialData.provider + 1; i < providerData.length; i++) {

			if (providerData[i] == null) continue;

			Object currentProviderContext = sAdsProviders[i].triggerInterstitial(context, providerData[i]);

			// The flags and listener are kept for interstitialLoaded and for a fallback retry.
			if (currentProviderContext != null) {

				sInterstitialData.provider = i;
				sInterstitialData.currentProviderContext = currentProviderContext;
				sInterstitialData.currentFlags = flags;
				sInterstitialData.listener = listener;

				return true;
			}
		}

		return false;
	}

	// Returns false when no provider holds a loaded context.
	public static boolean showInterstitial(Context context) {

		if (sInterstitialData.provider == -1 || sInterstitialData.currentProviderContext == null) return false;

		sAdsProviders[sInterstitialData.provider].showInterstitial(context, sInterstitialData.currentProviderContext);

		return true;
	}

	// Called by a provider when its interstitial is ready; it shows at once only if triggered with
	// INTERSTITIAL_SHOW_WHEN_READY.
	public static void interstitialLoaded(Context context) {

		if (sInterstitialData.listener != null) sInterstitialData.listener.onAdsInterstitialLoaded();

		if ((sInterstitialData.currentFlags & INTERSTITIAL_SHOW_WHEN_READY) != 0) showInterstitial(context);
	}

	// Stores the show time in memory and in preferences so the interval also holds across
	// restarts.
	public static void interstitialShown(Context context) {

		sInterstitialData.lastShown = System.currentTimeMillis();

		context.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putLong("lastInterstitial", sInterstitialData.lastShown).apply();

		if (sInterstitialData.listener != null) sInterstitialData.listener.onAdsInterstitialShown();
	}

	// The interval is measured again from the close time, and the in-flight state is cleared so a
	// new trigger can run.
	public static void interstitialClosed(Context context) {

		sInterstitialData.lastShown = System.currentTimeMillis();

		context.getSharedPreferences("ads", Context.MODE_PRIVATE).edit().putLong("lastInterstitial", sInterstitialData.lastShown).apply();

		if (sInterstitialData.listener != null) sInterstitialData.listener.onAdsInterstitialClosed();

		revokeInterstitial(context);
	}

	// Called by a provider when its load fails; it acts only if data is the current in-flight
	// context, so late callbacks from older loads are ignored.
	static void interstitialFallback(Context context, Object data) {

		if (sInterstitialData.currentProviderContext == data) {

			sInterstitialData.currentProviderContext = null;

			// Retries with the next providers using the saved flags and listener; if none accepts,
			// provider is reset to -1.
			if (!triggerInterstitial(context, sInterstitialData.currentFlags, sInterstitialData.listener)) sInterstitialData.provider = -1;
		}
	}

	// Drops the in-flight load and listener; lastShown is left unchanged.
	public static void revokeInterstitial(Context context) {

		sInterstitialData.currentProviderContext = null;
		sInterstitialData.provider = -1;
		sInterstitialData.listener = null;
	}

	// Replaces the two interstitial type bits in sFlags and leaves all other bits alone; no types
	// are enabled until this is called.
	public static void setEnabledInterstitialTypes(int types) {

		types &= INTERSTITIAL_TYPE_MASK;
		sFlags &= ~INTERSTITIAL_TYPE_MASK;
		sFlags |= types;
	}

	public static void onResumeAd(View ad) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) return;

		for (AdsProvider provider : sAdsProviders) {

			provider.onResumeAd(ad);
		}
	}

	public static void onPauseAd(View ad) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) return;

		for (AdsProvider provider : sAdsProviders) {

			provider.onPauseAd(ad);
		}
	}

	public static void onDestroyAd(View ad) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) return;

		for (AdsProvider provider : sAdsProviders) {

			provider.onDestroyAd(ad);
		}
	}

	// Hands a shared view back to its shared context; other view types are ignored.
	public static void onStashSharedAd(View ad) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) == 0) return;

		if (ad instanceof AdsSharedView) {

			AdsSharedView adView = (AdsSharedView) ad;

			adView.sharedContext.stash(adView);
		}
	}

	// Stops at the first provider that reports it handled the refresh.
	public static boolean onRefreshAd(View ad) {

		closeRegistrations();

		if ((sFlags & FLAG_ENABLED) != 0) {

			for (AdsProvider provider : sAdsProviders) {

				if (provider.onRefreshAd(ad)) return true;
			}
		}

		return false;
	}

	// Ignored after registration closes. Each setter sets its own minimum and fills in any other
	// minimum still at 0: for example, setMinimumAppStarts(3) followed by
	// setMinimumInterstitialAppStarts(5) gives banner 3, interstitial 5 and trailer 3.
	public static void setMinimumAppStarts(int appStarts) {

		if (sNoMoreRegistrations) return;

		sMinimumBannerAppStarts = appStarts;

		if (sMinimumInterstitialAppStarts == 0) sMinimumInterstitialAppStarts = appStarts;
		if (sMinimumTrailerAppStarts == 0) sMinimumTrailerAppStarts = appStarts;
	}

	public static void setMinimumInterstitialAppStarts(int appStarts) {

		if (sNoMoreRegistrations) return;

		sMinimumInterstitialAppStarts = appStarts;

		if (sMinimumBannerAppStarts == 0) sMinimumBannerAppStarts = appStarts;
		if (sMinimumTrailerAppStarts == 0) sMinimumTrailerAppStarts = appStarts;
	}

	public static void setMinimumTrailerAppStarts(int appStarts) {

		if (sNoMoreRegistrations) return;

		sMinimumTrailerAppStarts = appStarts;

		if (sMinimumBannerAppStarts == 0) sMinimumBannerAppStarts = appStarts;
		if (sMinimumInterstitialAppStarts == 0) sMinimumInterstitialAppStarts = appStarts;
	}

	// Finds the provider's index by identity and returns that index's views from the activity's
	// shared context, or an empty list.
	static List<AdsContainer> getProviderViewsForActivity(Activity activity, AdsProvider provider) {

		AdsSharedContext sharedContext = sSharedContexts.get(activity);

		if (sharedContext == null) return Collections.emptyList();

		int i = 0;

		for (; i < sAdsProviders.length; i++) {

			if (sAdsProviders[i] == provider) break;
		}

		if (i == sAdsProviders.length) return Collections.emptyList();

		return sharedContext.getViews(i);
	}

	public static boolean isUsingSharedContext() {

		return (sFlags & FLAG_USE_ADS_SHARED_CONTEXT) != 0;
	}

	static boolean isUseSharedContextForExternalView() {

		return (sFlags & FLAG_USE_ADS_SHARED_CONTEXT_FOR_EXTERNAL_VIEW) != 0;
	}

	// Only acts on a Context that already has a shared context; no context is created here.
	public static void clearSharedContext(Context context) {

		AdsSharedContext sharedContext = sSharedContexts.get(context);

		if (sharedContext != null) sharedContext.clearTargets();
	}

	public static void refreshSharedContext(Context context) {

		AdsSharedContext sharedContext = sSharedContexts.get(context);

		if (sharedContext != null) sharedContext.refreshTargets();
	}

	public static void clearSharedContext(Context context, int position) {

		AdsSharedContext sharedContext = sSharedContexts.get(context);

		if (sharedContext != null) sharedContext.clearTargets(position);
	}

	// Works for both wrapper kinds and returns null for any other view.
	public static AdsExtraData getExtraData(View view) {

		if (view instanceof AdsContainer) {

			return ((AdsContainer) view).extraData;
		}

		if (view instanceof AdsSharedView) {

			return ((AdsSharedView) view).extraData;
		}

		return null;
	}

	public static void setExtraData(View view, AdsExtraData extraData) {

		if (view instanceof AdsContainer) {

			((AdsContainer) view).setExtraData(extraData);
		}
		else if (view instanceof AdsSharedView) {

			((AdsSharedView) view).setExtraData(extraData);
		}
	}

	// Sends a tracking event with category "advertisement-" plus the service, an action that
	// depends on the ad type, the id as label and the position as a float value. A null position
	// becomes 0, and an unknown type sends nothing.
	public static void trackAdLoad(String service, @AdType int type, String id, Long position) {

		if (position == null) position = 0L;

		if (sTrackingService == null) return;

		switch (type) {

			case AD_TYPE_BANNER: {

				sTrackingService.trackEvent("advertisement-" + service, "load-banner", id, (float) position);
				break;
			}

			case AD_TYPE_NATIVE: {

				sTrackingService.trackEvent("advertisement-" + service, "load-native", id, (float) position);
				break;
			}

			case AD_TYPE_INTERSTITIAL: {

				sTrackingService.trackEvent("advertisement-" + service, "load-interstitial", id, (float) position);
				break;
			}
		}
	}

	// Same event layout as trackAdLoad, with success actions.
	public static void trackAdLoaded(String service, @AdType int type, String id, Long position) {

		if (position == null) position = 0L;

		if (sTrackingService == null) return;

		switch (type) {

			case AD_TYPE_BANNER: {

				sTrackingService.trackEvent("advertisement-" + service, "success-banner", id, (float) position);
				break;
			}

			case AD_TYPE_NATIVE: {

				sTrackingService.trackEvent("advertisement-" + service, "success-native", id, (float) position);
				break;
			}

			case AD_TYPE_INTERSTITIAL: {

				sTrackingService.trackEvent("advertisement-" + service, "success-interstitial", id, (float) position);
				break;
			}
		}
	}

	// Same event layout as trackAdLoad, with fail actions.
	public static void trackAdFailed(String service, @AdType int type, String id, Long position) {

		if (position == null) position = 0L;

		if (sTrackingService == null) return;

		switch (type) {

			case AD_TYPE_BANNER: {

				sTrackingService.trackEvent("advertisement-" + service, "fail-banner", id, (float) position);
				break;
			}

			case AD_TYPE_NATIVE: {

				sTrackingService.trackEvent("advertisement-" + service, "fail-native", id, (float) position);
				break;
			}

			case AD_TYPE_INTERSTITIAL: {

				sTrackingService.trackEvent("advertisement-" + service, "fail-interstitial", id, (float) position);
				break;
			}
		}
	}

	@Retention(RetentionPolicy.SOURCE)
	@IntDef(value = {
			AD_TYPE_BANNER,
			AD_TYPE_NATIVE,
			AD_TYPE_INTERSTITIAL,
	})
	public @interface AdType {
	}

	public interface PossibleInterstitialHolder {
	}

	// JSON keys read by load and by the shared height and interval lookups.
	private static final String PROP_ADS_CATEGORY_LISTING = "b";
	private static final String PROP_ADS_CATEGORY_DETAILS = "d";
	private static final String PROP_ADS_CATEGORY_HIGHLIGHTS = "h";
	private static final String PROP_ADS_CATEGORY_OVERVIEW = "n";
	private static final String PROP_ADS_CATEGORY_GENERAL = "g";

	private static final String PROP_ADS_AFTER = "a";
	private static final String PROP_ADS_REPEAT = "r";
	private static final String PROP_ADS_PLACEMENT_MIN_HEIGHT = "c";
	private static final String PROP_ADS_PLACEMENT_MAX_HEIGHT = "f";

	private static final String PROP_ADS_CATEGORY_LISTING_PROGRAM = "p";
	private static final String PROP_ADS_CATEGORY_LISTING_SEARCH = "o";
	private static final String PROP_ADS_CATEGORY_LISTING_TVPLANER = "t";
	private static final String PROP_ADS_CATEGORY_INTERSTITIAL = "i";

	private static final String PROP_ADS_INTERVAL = "y";

	// Keys visible to subclasses and the package, for provider-specific parsing.
	protected static final String PROP_ADS_MNG_APP_ID = "j";
	protected static final String PROP_ADS_MNG_AD_HEIGHT = "u";
	protected static final String PROP_ADS_MNG_AD_WIDTH = "s";
	protected static final String PROP_ADS_MNG_AD_UNIT_ID = "k";
	protected static final String PROP_ADS_MNG_AD_NATIVE = "N";

	protected static final String PROP_ADS_URL = "l";
	protected static final String PROP_ADS_MOPUP_AD_UNIT_ID = "m";

	static final String PROP_ADS_ADD_APPTR_SIZE = "add_apptr_size";
	static final String PROP_ADS_ADD_APPTR_PLACEMENT_ID = "add_apptr_placement_id";

	static final String PROP_ADS_OUTBRAIN_APP_ID = "outbrain_app_id";
	static final String PROP_ADS_OUTBRAIN_PLACEMENT_ID = "outbrain_placement_id";
	static final String PROP_ADS_OUTBRAIN_PLACEMENT_URL = "outbrain_placement_url";
	static final String PROP_ADS_OUTBRAIN_PLACEMENT_MULTI = "outbrain_placement_multi";

	// Interstitial state shared across calls: parsed provider data from load, plus the in-flight
	// load and timing.
	private static final class InterstitialContext {

		Object[] providerData;
		/**
		 * Index of the provider handling the current load, or -1.
		 */
		int provider = -1;
		Object currentProviderContext;
		AdsInterstitialListener listener;
		/**
		 * Epoch milliseconds of the last show or close; -1 until read from preferences.
		 */
		long lastShown = -1;
		/**
		 * Minimum gap between interstitials in milliseconds.
		 */
		long interval;
		int currentFlags;
		int singleProvider = -1;
	}

	public interface AdsInterstitialListener {

		void onAdsInterstitialLoaded();

		void onAdsInterstitialShown();

		void onAdsInterstitialClosed();
	}

	// One configured ad slot series within a view type's list; start and end are inclusive row
	// positions.
	static final class PlacementData {

		/**
		 * Shared zero-length array used for empty tables.
		 */
		static final PlacementData[] EMPTY = new PlacementData[0];

		Object[] providerData;
		int start;
		/**
		 * Integer.MAX_VALUE for an endless placement.
		 */
		int end;
		int after;
		int repeat;
		int placeholderMinHeight;
		int placeholderMaxHeight;
		/**
		 * Index of the only provider with data, or -1 when none or several have data.
		 */
		int singleProvider = -1;
		int reusable = REUSABLE_NOT_SET;

		/**
		 * Equality looks only at the heights and the provider data, not at position fields, so the
		 * same ad setup used at different positions counts as one unique placement.
		 */
		@Override
		public boolean equals(Object o) {

			if (o == this) return true;
			if (!(o instanceof PlacementData)) return false;

			PlacementData other = (PlacementData) o;

			return other.placeholderMinHeight == placeholderMinHeight && other.placeholderMaxHeight == placeholderMaxHeight && Arrays.equals(other.providerData, providerData);
		}

		/**
		 * Builds a string from the same three fields that equals compares, and folds its
		 * characters with factor 31, starting from 7.
		 */
		@Override
		public int hashCode() {

			String hash = "" + (providerData != null ? Arrays.toString(providerData) : "NO_PROVIDER_DATA") + "_" + placeholderMinHeight + "_" + placeholderMaxHeight;

			int hashCode = 7;

			for (int i = 0; i < hash.length(); i++) {

				hashCode = hashCode * 31 + hash.charAt(i);
			}

			return hashCode;
		}
	}
}
