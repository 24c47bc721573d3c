// Stand-in for Google Play services' API client: only the disconnect the app calls.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

	public abstract void disconnect();
}
