// Stand-in for the SolteBex (MAdvertise) ad SDK: a banner size in dp, -1 where not given.
package com.soltebex.util;

public class MNGFrame {

	private final int mWidth;
	private final int mHeight;

	public MNGFrame(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
