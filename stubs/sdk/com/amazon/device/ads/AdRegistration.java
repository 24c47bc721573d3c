// Stand-in for the Amazon mobile ads SDK: only the version the mediation debug screen prints.
package com.amazon.device.ads;

public final class AdRegistration {

	private AdRegistration() {
	}

	public static String getVersion() {
		return "stand-in";
	}
}
