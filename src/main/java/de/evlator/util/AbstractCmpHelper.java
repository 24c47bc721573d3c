package de.evlator.util;

/**
 * Base of the app's consent (CMP) helper. The application creates one at start; creating it
 * registers it as the current helper.
 */
public abstract class AbstractCmpHelper {

	private static AbstractCmpHelper sInstance;

	protected AbstractCmpHelper() {
		sInstance = this;
	}

	/**
	 * The helper created last, or null before the application made one.
	 */
	public static AbstractCmpHelper getInstance() {
		return sInstance;
	}
}
