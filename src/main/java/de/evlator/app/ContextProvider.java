package de.evlator.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Gives code without a context of its own the app's current context. It follows the activities
 * through the application's lifecycle callbacks, which it registers on the first call.
 */
public final class ContextProvider {

	private static final Application.ActivityLifecycleCallbacks CALLBACKS = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity pActivity, Bundle pSavedInstanceState) {
			setActivity(pActivity);
		}

		@Override
		public void onActivityStarted(Activity pActivity) {
		}

		@Override
		public void onActivityResumed(Activity pActivity) {
			setActivity(pActivity);
		}

		@Override
		public void onActivityPaused(Activity pActivity) {
		}

		@Override
		public void onActivityStopped(Activity pActivity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity pActivity, Bundle pOutState) {
		}

		@Override
		public void onActivityDestroyed(Activity pActivity) {
			synchronized (ContextProvider.class) {
				if (sActivity.get() == pActivity) {
					sActivity = new WeakReference<>(null);
				}
			}
		}
	};

	/**
	 * The application the callbacks are registered with.
	 */
	private static Application sApplication;

	private static WeakReference<Activity> sActivity = new WeakReference<>(null);

	private ContextProvider() {
	}

	/**
	 * The activity created or resumed last and not yet destroyed, else the application; null only
	 * when the application is unknown.
	 */
	public static Context getContext() {
		// Looked up before taking the lock: the lookup may wait for the main thread.
		final Application application = findApplication();
		synchronized (ContextProvider.class) {
			if (application != sApplication) {
				sApplication = application;
				sActivity = new WeakReference<>(null);
				if (application != null) {
					application.registerActivityLifecycleCallbacks(CALLBACKS);
				}
			}
			final Activity activity = sActivity.get();
			return activity != null ? activity : application;
		}
	}

	/**
	 * Like {@link #getContext()}, but never null.
	 *
	 * @throws IllegalStateException
	 *             when no application is running.
	 */
	public static Context getAnyContext() {
		final Context context = getContext();
		if (context == null) {
			throw new IllegalStateException("no application context");
		}
		return context;
	}

	private static synchronized void setActivity(Activity pActivity) {
		sActivity = new WeakReference<>(pActivity);
	}

	private static Application findApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}
}
