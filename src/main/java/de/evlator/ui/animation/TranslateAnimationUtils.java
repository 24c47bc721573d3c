package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides views in from and out to the bottom ("south"). The listener (may be null) is told when
 * the slide ends.
 */
public final class TranslateAnimationUtils {

	static final long DURATION = 300L;

	private TranslateAnimationUtils() {
	}

	/**
	 * Slides the view down by its own height, out of its place.
	 *
	 * @param pStartOffset delay in milliseconds before the slide starts
	 */
	public static Animation moveOutToSouth(View pView, long pStartOffset, Animation.AnimationListener pListener) {
		final int tDistance = Math.max(pView.getHeight(), pView.getMeasuredHeight());
		return start(pView, 0, tDistance, pStartOffset, pListener);
	}

	/**
	 * Slides the view up into its place from pDistance pixels below.
	 *
	 * @param pStartOffset delay in milliseconds before the slide starts
	 */
	public static Animation moveInFromSouth(View pView, int pDistance, long pStartOffset, Animation.AnimationListener pListener) {
		return start(pView, pDistance, 0, pStartOffset, pListener);
	}

	private static Animation start(View pView, float pFromY, float pToY, long pStartOffset, Animation.AnimationListener pListener) {
		final TranslateAnimation tAnimation = new TranslateAnimation(0, 0, pFromY, pToY);
		tAnimation.setDuration(DURATION);
		tAnimation.setStartOffset(pStartOffset);
		tAnimation.setAnimationListener(pListener);
		pView.startAnimation(tAnimation);
		return tAnimation;
	}
}
