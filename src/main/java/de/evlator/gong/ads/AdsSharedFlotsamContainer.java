/*
 * Holds parked ad views while they have no host. They stay attached to the window but are inert:
 * touches are refused, drawing is clipped to an empty rect, the container measures 0x0, and
 * children sit left of its origin. AdsSharedContext attaches child lists with hook() and detaches
 * them with unhook().
 */
package de.evlator.gong.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

final class AdsSharedFlotsamContainer extends ViewGroup {

	AdsSharedFlotsamContainer(Context pContext) {
		super(pContext);

		// Keeps parked views from taking focus.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	void unhook(ArrayList<View> pChildren) {
		for (View v : pChildren) {
			int aIndex = indexOfChild(v);
			if (aIndex >= 0) {
				detachViewFromParent(aIndex);
			}
		}
	}

	void hook(ArrayList<View> pChildren) {
		for (View v : pChildren) {
			attachViewToParent(v, -1, v.getLayoutParams());
			// Moves the view so its right edge sits at x 0; for example, a view spanning 0 to 320
			// ends up at -320 to 0.
			ViewCompat.offsetLeftAndRight(v, -v.getRight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touch events never reach parked views.
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(0, 0, 0, 0);

		super.dispatchDraw(canvas);

		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);

		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// EXACTLY specs at each child's current size keep parked views at the size they
				// had while hosted.
				measureChild(child, MeasureSpec.makeMeasureSpec(child.getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(child.getHeight(), MeasureSpec.EXACTLY));
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE && child.getMeasuredWidth() > 0 && child.getMeasuredHeight() > 0) {
				// Lays each child out just left of x 0, matching the offset that hook() applies.
				final int left = -child.getMeasuredWidth();
				final int top = 0;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}
}
