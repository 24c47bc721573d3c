// Stand-in for the Outbrain SDK: one recommendation. The stand-in's are plain: a title, a source
// and a thumbnail; none is paid, video or real-time bidding.
package com.outbrain.OBSDK.Entities;

import java.util.Date;

public class OBRecommendation {

	private final String mContent;
	private final String mSourceName;
	private final String mUrl;
	private final OBThumbnail mThumbnail;

	public OBRecommendation(String content, String sourceName, String url, OBThumbnail thumbnail) {
		mContent = content;
		mSourceName = sourceName;
		mUrl = url;
		mThumbnail = thumbnail;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isVideo() {
		return false;
	}

	public boolean isPaid() {
		return false;
	}

	public OBThumbnail getThumbnail() {
		return mThumbnail;
	}

	public String getContent() {
		return mContent;
	}

	public String getAuthor() {
		return null;
	}

	public Date getPublishDate() {
		return null;
	}

	public String getAdvertiserName() {
		return null;
	}

	public String getPaidContentId() {
		return null;
	}

	public boolean isSameSource() {
		return false;
	}

	public String getSourceName() {
		return mSourceName;
	}

	public boolean isRTB() {
		return false;
	}

	public OBDisclosure getDisclosure() {
		return null;
	}
}
