// Stand-in for the Flurry analytics SDK: only the version the mediation debug screen prints.
package com.flurry.android;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static String getReleaseVersion() {
		return "stand-in";
	}
}
