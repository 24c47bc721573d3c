// Stand-in for the Outbrain SDK: a recommendation's image.
package com.outbrain.OBSDK.Entities;

/**
 * Holds the url, width and height as given.
 */
public class OBThumbnail {

	private final String mUrl;
	private final int mWidth;
	private final int mHeight;

	public OBThumbnail(String url, int width, int height) {
		mUrl = url;
		mWidth = width;
		mHeight = height;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
