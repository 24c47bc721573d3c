/*
 * Sets one duration on the static default transitions of three transition managers by reflection:
 * the platform's on KitKat and later, then two androidx class pairs looked up by name. Each
 * attempt has its own try block that swallows any Throwable, so a missing class, field or method
 * skips only that attempt and the later ones still run.
 */
package de.evlator.support.transition;

import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TransitionManagerUtil {

	/**
	 * Creates a new instance of this class.
	 */
	private TransitionManagerUtil() {

	}

	/**
	 * Sets the duration of the default transitions of the platform and the support libraries via reflection.
	 */
	public static void setDefaultDuration(long pDuration) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				Field field = TransitionManager.class.getDeclaredField("sDefaultTransition");
				field.setAccessible(true);

				// The field is static, so get receives null as its target object.
				Transition transition = (Transition)field.get(null);
				transition.setDuration(pDuration);
			} catch (Throwable t) {
			}
		}

		try {
			ClassLoader classLoader = TransitionManagerUtil.class.getClassLoader();
			Field field = classLoader.loadClass("androidx.transition.TransitionManagerPort").getDeclaredField("sDefaultTransition");
			field.setAccessible(true);

			Object transition = field.get(null);
			// setDuration is looked up on the transition class and invoked with the duration as a
			// primitive long.
			Method method = classLoader.loadClass("androidx.transition.TransitionPort").getMethod("setDuration", long.class);
			method.invoke(transition, pDuration);
		} catch (Throwable t) {
		}

		try {
			ClassLoader classLoader = TransitionManagerUtil.class.getClassLoader();
			Field field = classLoader.loadClass("androidx.transition.TransitionManager").getDeclaredField("sDefaultTransition");
			field.setAccessible(true);

			Object transition = field.get(null);
			Method method = classLoader.loadClass("androidx.transition.Transition").getMethod("setDuration", long.class);
			method.invoke(transition, pDuration);
		} catch (Throwable t) {
		}
	}

}
