package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A FrameLayout whose children can be handed over to another one ({@link IHookable}): unhook
 * takes them out, hook puts them in, with their layout params.
 */
public class FrameLayout extends android.widget.FrameLayout implements IHookable {

	public FrameLayout(Context pContext) {
		super(pContext);
	}

	public FrameLayout(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public FrameLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}

	/**
	 * @return the children, taken out of this layout
	 */
	@Override
	public Object unhook() {
		final View[] tChildren = new View[getChildCount()];
		for (int i = 0; i < tChildren.length; i++) {
			tChildren[i] = getChildAt(i);
		}
		removeAllViews();
		return tChildren;
	}

	/**
	 * Adds the views returned by another FrameLayout's unhook after the own children.
	 */
	@Override
	public void hook(Object pContent) {
		if (!(pContent instanceof View[])) {
			return;
		}
		for (View tChild : (View[]) pContent) {
			if (tChild.getParent() instanceof ViewGroup) {
				((ViewGroup) tChild.getParent()).removeView(tChild);
			}
			final ViewGroup.LayoutParams tParams = tChild.getLayoutParams();
			if (tParams == null) {
				addView(tChild);
			} else {
				addView(tChild, tParams);
			}
		}
	}
}
