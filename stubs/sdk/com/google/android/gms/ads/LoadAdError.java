// Stand-in for the Google Mobile Ads SDK: why a request failed.
package com.google.android.gms.ads;

public class LoadAdError {

	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final int mCode;
	private final String mMessage;

	public LoadAdError(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
