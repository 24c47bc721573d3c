package de.evlator.ads;

import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.gong.ads.AdsFactory;

import org.json.JSONObject;

/**
 * Helpers shared by the app's ad providers and the screens hosting their views.
 */
public final class Utils {

	private Utils() {
	}

	/**
	 * Hands new page data (keywords, position) to an ad view created by AdsFactory, so its next
	 * load or refresh uses it. Views not made by AdsFactory are left alone.
	 */
	public static void setExtraData(final View pView, final AdsExtraData pExtraData) {
		AdsFactory.setExtraData(pView, pExtraData);
	}

	/**
	 * Depth-first search, the view itself first; null when nothing in the tree is of the class.
	 */
	static <T> T findView(final View pView, final Class<T> pClass) {
		if (pClass.isInstance(pView)) return pClass.cast(pView);
		if (pView instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) pView;
			for (int i = 0; i < group.getChildCount(); i++) {
				final T found = findView(group.getChildAt(i), pClass);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * The trimmed string at the key; null for a missing, null or blank value.
	 */
	static String optString(final JSONObject pJson, final String pKey) {
		if (pJson == null || pJson.isNull(pKey)) return null;
		final String value = pJson.optString(pKey, "").trim();
		return value.length() == 0 ? null : value;
	}

	/**
	 * The layout of the given name in the app's resources, or 0 when the app has none, in which case
	 * the provider shows nothing.
	 */
	static int getLayout(final android.content.Context pContext, final String pName) {
		return pContext.getResources().getIdentifier(pName, "layout", pContext.getPackageName());
	}
}
