// Stand-in for the remote configuration client of the Firebase SDK, which Maven Central does not
// serve. Only the member the app calls; this build has no remote configuration, so no instance is
// ever handed out and the app keeps its built-in values.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig
{
	private FirebaseRemoteConfig()
	{
	}

	/**
	 * The value stored under pKey; "" when there is none.
	 */
	public String getString(String pKey)
	{
		return "";
	}
}
