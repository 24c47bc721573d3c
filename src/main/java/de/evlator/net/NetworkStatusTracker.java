package de.evlator.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import de.evlator.app.ContextProvider;
import de.evlator.util.Log;

/**
 * Answers whether the device currently has a network connection.
 */
public final class NetworkStatusTracker {

	private static final String TAG = "NetworkStatusTracker";

	private NetworkStatusTracker() {
	}

	/**
	 * True when the active network offers internet access. When the state cannot be read (no
	 * context, no permission) the network counts as up, so requests are still tried.
	 *
	 * @param pContext
	 *            Any context, or null for the app's current one.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkUp(Context pContext) {
		final Context context = pContext != null ? pContext : ContextProvider.getContext();
		if (context == null) {
			return true;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return true;
		}
		try {
			if (Build.VERSION.SDK_INT >= 23) {
				final Network network = manager.getActiveNetwork();
				final NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
				return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			}
			final NetworkInfo info = manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			Log.w(TAG, "network state not readable", e);
			return true;
		}
	}
}
