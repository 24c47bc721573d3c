/*
 * Checks that NetworkDownActivity.startActivityIfDown starts that activity and returns true only
 * while the active network is disconnected. Robolectric's shadow connectivity manager switches the
 * test between a connected and a disconnected Wi-Fi network.
 */
package de.evlator.gong.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkDownActivityTest {

	/**
	 * Replaces the active network info with a Wi-Fi network whose detailed state and plain state
	 * agree, both connected or both disconnected.
	 */
	private static void setConnected(Context context, boolean connected) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void startsOnlyWhenOffline() {
		final Application app = RuntimeEnvironment.getApplication();

		setConnected(app, true);
		assertFalse(NetworkDownActivity.startActivityIfDown(app));
		// While online, no activity start reaches the application.
		assertNull(shadowOf(app).getNextStartedActivity());

		setConnected(app, false);
		assertTrue(NetworkDownActivity.startActivityIfDown(app));
		// The intent started while offline names NetworkDownActivity as its component.
		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(NetworkDownActivity.class.getName(), started.getComponent().getClassName());
	}
}
