package de.evlator.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that fades in and out. Hidden, it is INVISIBLE, so it keeps its place in the
 * layout.
 */
public class FadeFrameLayout extends FrameLayout {

	private static final long FADE_DURATION = 200L;

	private boolean mShown = true;

	public FadeFrameLayout(Context pContext) {
		super(pContext);
	}

	public FadeFrameLayout(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public FadeFrameLayout(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
		super(pContext, pAttrs, pDefStyleAttr);
	}

	public void show() {
		show(false);
	}

	/**
	 * @param pImmediately
	 *            Skip the fade, e.g. while the view is being attached.
	 */
	public void show(boolean pImmediately) {
		fade(true, pImmediately);
	}

	public void hide() {
		hide(false);
	}

	/**
	 * @param pImmediately
	 *            Skip the fade, e.g. while the view is being attached.
	 */
	public void hide(boolean pImmediately) {
		fade(false, pImmediately);
	}

	private void fade(final boolean pShow, boolean pImmediately) {
		if (pShow == mShown && !pImmediately) {
			return;
		}
		mShown = pShow;
		animate().cancel();
		final float alpha = pShow ? 1f : 0f;
		if (pImmediately || getWindowToken() == null) {
			setAlpha(alpha);
			setVisibility(pShow ? View.VISIBLE : View.INVISIBLE);
			return;
		}
		setVisibility(View.VISIBLE);
		animate().alpha(alpha).setDuration(FADE_DURATION).setListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator pAnimation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator pAnimation) {
				if (!mCancelled && !pShow) {
					setVisibility(View.INVISIBLE);
				}
			}
		});
	}
}
