package de.evlator.ui.util;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Searching and handling view trees. The searches go depth first and include the start view.
 */
public final class ViewUtil {

	private static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";
	private static final String NS_APP = "http://schemas.android.com/apk/res-auto";

	private ViewUtil() {
	}

	/**
	 * @return the first view in the trees, in order, that is an instance of the class, or null
	 */
	public static <T> T findViewByClass(View[] pViews, Class<T> pClass) {
		if (pViews != null) {
			for (View tView : pViews) {
				final T tFound = findViewByClass(tView, pClass);
				if (tFound != null) {
					return tFound;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first view in the tree that is an instance of the class, or null
	 */
	public static <T> T findViewByClass(View pView, Class<T> pClass) {
		if (pView == null) {
			return null;
		}
		if (pClass.isInstance(pView)) {
			return pClass.cast(pView);
		}
		if (pView instanceof ViewGroup) {
			final ViewGroup tGroup = (ViewGroup) pView;
			for (int i = 0, n = tGroup.getChildCount(); i < n; i++) {
				final T tFound = findViewByClass(tGroup.getChildAt(i), pClass);
				if (tFound != null) {
					return tFound;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first view with the id in the trees of the given views, or null
	 */
	public static View findViewById(View[] pViews, int pId) {
		if (pViews != null) {
			for (View tView : pViews) {
				final View tFound = tView == null ? null : tView.findViewById(pId);
				if (tFound != null) {
					return tFound;
				}
			}
		}
		return null;
	}

	/**
	 * @return the first view whose tag under the key equals the value, or null
	 */
	public static View findViewByTag(View pView, int pKey, Object pValue) {
		if (pView == null) {
			return null;
		}
		if (Objects.equals(pView.getTag(pKey), pValue)) {
			return pView;
		}
		if (pView instanceof ViewGroup) {
			final ViewGroup tGroup = (ViewGroup) pView;
			for (int i = 0, n = tGroup.getChildCount(); i < n; i++) {
				final View tFound = findViewByTag(tGroup.getChildAt(i), pKey, pValue);
				if (tFound != null) {
					return tFound;
				}
			}
		}
		return null;
	}

	/**
	 * @return every view that has a tag under the key
	 */
	public static List<View> findViewsWithTagKey(View pView, int pKey) {
		final ArrayList<View> tResult = new ArrayList<>();
		collectWithTagKey(pView, pKey, tResult);
		return tResult;
	}

	private static void collectWithTagKey(View pView, int pKey, List<View> pResult) {
		if (pView == null) {
			return;
		}
		if (pView.getTag(pKey) != null) {
			pResult.add(pView);
		}
		if (pView instanceof ViewGroup) {
			final ViewGroup tGroup = (ViewGroup) pView;
			for (int i = 0, n = tGroup.getChildCount(); i < n; i++) {
				collectWithTagKey(tGroup.getChildAt(i), pKey, pResult);
			}
		}
	}

	/**
	 * @return the children of the group, or null when it has none
	 */
	public static View[] getViews(ViewGroup pGroup) {
		return getViews(pGroup, 0);
	}

	/**
	 * @return the children of the group from the index on, or null when there are none
	 */
	public static View[] getViews(ViewGroup pGroup, int pStart) {
		final int tCount = pGroup == null ? 0 : pGroup.getChildCount() - pStart;
		if (tCount <= 0) {
			return null;
		}
		final View[] tViews = new View[tCount];
		for (int i = 0; i < tCount; i++) {
			tViews[i] = pGroup.getChildAt(pStart + i);
		}
		return tViews;
	}

	/**
	 * Scrolls every scrolling view in the tree back to its start.
	 */
	public static void scrollToBegin(View pView) {
		if (pView == null) {
			return;
		}
		if (pView instanceof AbsListView) {
			((AbsListView) pView).setSelection(0);
		} else if (pView instanceof RecyclerView) {
			((RecyclerView) pView).scrollToPosition(0);
		} else if (pView instanceof ScrollView || pView instanceof HorizontalScrollView
				|| pView instanceof NestedScrollView || pView instanceof WebView) {
			pView.scrollTo(0, 0);
		}
		if (pView instanceof ViewGroup && !(pView instanceof AbsListView) && !(pView instanceof RecyclerView)) {
			final ViewGroup tGroup = (ViewGroup) pView;
			for (int i = 0, n = tGroup.getChildCount(); i < n; i++) {
				scrollToBegin(tGroup.getChildAt(i));
			}
		}
	}

	/**
	 * Applies the toolkit's own layout attributes to a view: for text views the asset font named
	 * by app:customFont (see {@link TypefaceCache}), in the style of android:textStyle.
	 */
	public static void parseAttributes(View pView, AttributeSet pAttrs, int pDefStyle) {
		if (pAttrs == null || !(pView instanceof TextView)) {
			return;
		}
		final String tFont = pAttrs.getAttributeValue(NS_APP, "customFont");
		if (tFont == null || tFont.length() == 0) {
			return;
		}
		final int tStyle = pAttrs.getAttributeIntValue(NS_ANDROID, "textStyle", Typeface.NORMAL);
		((TextView) pView).setTypeface(TypefaceCache.getAssetTypeface(pView.getContext(), tFont, tStyle));
	}
}
