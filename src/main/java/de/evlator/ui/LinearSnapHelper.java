package de.evlator.ui;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A snap helper for linear lists that lines the snapped item up with the start of the list
 * (after its padding) instead of centering it, so a row of cards always begins with a whole card.
 */
public class LinearSnapHelper extends androidx.recyclerview.widget.LinearSnapHelper {

	private OrientationHelper aHorizontal;
	private OrientationHelper aVertical;

	@Override
	public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager pLayoutManager, View pTargetView) {
		final int[] tOut = new int[2];
		if (pLayoutManager.canScrollHorizontally()) {
			final OrientationHelper tHelper = horizontal(pLayoutManager);
			tOut[0] = tHelper.getDecoratedStart(pTargetView) - tHelper.getStartAfterPadding();
		}
		if (pLayoutManager.canScrollVertically()) {
			final OrientationHelper tHelper = vertical(pLayoutManager);
			tOut[1] = tHelper.getDecoratedStart(pTargetView) - tHelper.getStartAfterPadding();
		}
		return tOut;
	}

	@Override
	public View findSnapView(RecyclerView.LayoutManager pLayoutManager) {
		final OrientationHelper tHelper = pLayoutManager.canScrollHorizontally() ? horizontal(pLayoutManager)
				: pLayoutManager.canScrollVertically() ? vertical(pLayoutManager) : null;
		if (tHelper == null) {
			return null;
		}
		// the item whose start is nearest to the list's start
		final int tStart = tHelper.getStartAfterPadding();
		View tBest = null;
		int tBestDistance = Integer.MAX_VALUE;
		for (int i = 0, n = pLayoutManager.getChildCount(); i < n; i++) {
			final View tChild = pLayoutManager.getChildAt(i);
			final int tDistance = Math.abs(tHelper.getDecoratedStart(tChild) - tStart);
			if (tDistance < tBestDistance) {
				tBestDistance = tDistance;
				tBest = tChild;
			}
		}
		return tBest;
	}

	private OrientationHelper horizontal(RecyclerView.LayoutManager pLayoutManager) {
		if (aHorizontal == null || aHorizontal.getLayoutManager() != pLayoutManager) {
			aHorizontal = OrientationHelper.createHorizontalHelper(pLayoutManager);
		}
		return aHorizontal;
	}

	private OrientationHelper vertical(RecyclerView.LayoutManager pLayoutManager) {
		if (aVertical == null || aVertical.getLayoutManager() != pLayoutManager) {
			aVertical = OrientationHelper.createVerticalHelper(pLayoutManager);
		}
		return aVertical;
	}
}
