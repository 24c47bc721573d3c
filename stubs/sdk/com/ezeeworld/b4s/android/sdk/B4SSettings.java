// Stand-in for the B4S SDK: only the version the mediation debug screen prints.
package com.ezeeworld.b4s.android.sdk;

public final class B4SSettings {

	private B4SSettings() {
	}

	public static String getSdkVersionName() {
		return "stand-in";
	}
}
