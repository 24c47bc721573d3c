package de.evlator.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The text scale the user chose for reading texts (detail screens), kept in the app preferences.
 * Views that draw such texts register as observers while attached and are told when the scale
 * changes. Observers are held weakly, so a view that is never unregistered does not leak.
 */
public final class GlobalTextScaleService {

	public interface IGlobalTextScaleObserver {
		void onGlobalTextScaleChanged(float pScale);
	}

	private static final String PREFS = "de.evlator.ui.GlobalTextScaleService";
	private static final String KEY_SCALE = "textScale";

	/** Allowed range; the settings seek bar covers 0.5 to 1.5 */
	static final float MIN_SCALE = 0.5f;
	static final float MAX_SCALE = 2.0f;

	private static final ArrayList<WeakReference<IGlobalTextScaleObserver>> sObservers = new ArrayList<>();
	/** NaN until read from the preferences */
	private static float sScale = Float.NaN;

	private GlobalTextScaleService() {
	}

	public static synchronized float getTextScale(Context pContext) {
		if (Float.isNaN(sScale)) {
			sScale = clamp(prefs(pContext).getFloat(KEY_SCALE, 1f));
		}
		return sScale;
	}

	public static synchronized void registerObserver(IGlobalTextScaleObserver pObserver) {
		if (pObserver == null || indexOf(pObserver) >= 0) {
			return;
		}
		sObservers.add(new WeakReference<>(pObserver));
	}

	public static synchronized void unregisterObserver(IGlobalTextScaleObserver pObserver) {
		final int tIndex = indexOf(pObserver);
		if (tIndex >= 0) {
			sObservers.remove(tIndex);
		}
	}

	private static int indexOf(IGlobalTextScaleObserver pObserver) {
		for (int i = sObservers.size() - 1; i >= 0; i--) {
			final IGlobalTextScaleObserver tObserver = sObservers.get(i).get();
			if (tObserver == null) {
				sObservers.remove(i);
			} else if (tObserver == pObserver) {
				return i;
			}
		}
		return -1;
	}

	private static float clamp(float pScale) {
		if (Float.isNaN(pScale)) {
			return 1f;
		}
		return Math.max(MIN_SCALE, Math.min(MAX_SCALE, pScale));
	}

	private static SharedPreferences prefs(Context pContext) {
		return pContext.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
