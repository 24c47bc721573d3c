package de.evlator.ui.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Takes the children out of a group while a screen is stopped, so they detach from the window
 * (and stop their observers and animations), and puts them back in the same order later.
 */
public final class ViewParkingUtils {

	private ViewParkingUtils() {
	}

	public static final class ViewParkData {

		private final ViewGroup aGroup;
		private final View[] aViews;
		private final ViewGroup.LayoutParams[] aParams;

		ViewParkData(ViewGroup pGroup, View[] pViews, ViewGroup.LayoutParams[] pParams) {
			aGroup = pGroup;
			aViews = pViews;
			aParams = pParams;
		}

		/**
		 * Puts the parked views back at the front of the group, in their old order. Views that
		 * were given another parent meanwhile are left there.
		 */
		public void restore() {
			int tIndex = 0;
			for (int i = 0; i < aViews.length; i++) {
				if (aViews[i].getParent() == null) {
					aGroup.addView(aViews[i], Math.min(tIndex, aGroup.getChildCount()), aParams[i]);
					tIndex++;
				}
			}
		}
	}

	/**
	 * Removes all children of the group and returns what is needed to put them back.
	 */
	public static ViewParkData parkView(ViewGroup pGroup) {
		final int tCount = pGroup.getChildCount();
		final View[] tViews = new View[tCount];
		final ViewGroup.LayoutParams[] tParams = new ViewGroup.LayoutParams[tCount];
		for (int i = 0; i < tCount; i++) {
			tViews[i] = pGroup.getChildAt(i);
			tParams[i] = tViews[i].getLayoutParams();
		}
		pGroup.removeAllViews();
		return new ViewParkData(pGroup, tViews, tParams);
	}
}
