// Stand-in for the Umoove SDK: only the version the mediation debug screen prints.
package com.umoove.all;

public final class UmooveEngine {

	private UmooveEngine() {
	}

	public static String getVersion() {
		return "stand-in";
	}
}
