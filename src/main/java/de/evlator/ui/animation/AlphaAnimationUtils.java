package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades views in and out. The listener (may be null) is told when the fade ends, so the caller
 * can e.g. hide the view after fading out.
 */
public final class AlphaAnimationUtils {

	static final long DURATION = 250L;

	private AlphaAnimationUtils() {
	}

	public static Animation fadeIn(View pView, Animation.AnimationListener pListener) {
		return start(pView, 0f, 1f, pListener);
	}

	public static Animation fadeOut(View pView, Animation.AnimationListener pListener) {
		return start(pView, 1f, 0f, pListener);
	}

	private static Animation start(View pView, float pFrom, float pTo, Animation.AnimationListener pListener) {
		final AlphaAnimation tAnimation = new AlphaAnimation(pFrom, pTo);
		tAnimation.setDuration(DURATION);
		// Keeps the end alpha until the listener has changed the visibility.
		tAnimation.setFillAfter(pTo == 0f);
		tAnimation.setAnimationListener(pListener);
		pView.clearAnimation();
		pView.startAnimation(tAnimation);
		return tAnimation;
	}
}
