package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} with no-op methods, so callers override only the
 * callbacks they need.
 */
public abstract class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation pAnimation) {
	}

	@Override
	public void onAnimationEnd(Animation pAnimation) {
	}

	@Override
	public void onAnimationRepeat(Animation pAnimation) {
	}
}
