package de.evlator.ui;

import java.util.ArrayList;

/**
 * While a list is flung, expensive updates (network image loads) are stalled and views only use
 * what is fast to get. Lists switch the state (see
 * {@link de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter}); views listen to catch up once the
 * list settles. Used on the main thread only.
 */
public final class GlobalStallUpdateService {

	public interface IStallUpdateListener {
		/**
		 * @param pFastOnly true while updates are stalled, false when full updates may run again
		 */
		void onStallUpdateChanged(boolean pFastOnly);
	}

	private static final ArrayList<IStallUpdateListener> sListeners = new ArrayList<>();
	private static boolean sStalled;

	private GlobalStallUpdateService() {
	}

	public static boolean isStallUpdate() {
		return sStalled;
	}

	/**
	 * Sets the state and tells every listener, if it changed.
	 */
	public static void setStallUpdate(boolean pStalled) {
		if (sStalled == pStalled) {
			return;
		}
		sStalled = pStalled;
		// A copy, since listeners may unregister while being called.
		for (IStallUpdateListener tListener : new ArrayList<>(sListeners)) {
			tListener.onStallUpdateChanged(pStalled);
		}
	}

	public static void registerStallUpdateListener(IStallUpdateListener pListener) {
		if (pListener != null && !sListeners.contains(pListener)) {
			sListeners.add(pListener);
		}
	}

	public static void unregisterStallUpdateListener(IStallUpdateListener pListener) {
		sListeners.remove(pListener);
	}
}
