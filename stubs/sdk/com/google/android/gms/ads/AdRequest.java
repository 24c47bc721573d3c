// Stand-in for the Google Mobile Ads SDK: the targeting sent with an ad request.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {

	private final List<String> mKeywords;

	private AdRequest(List<String> keywords) {
		mKeywords = Collections.unmodifiableList(keywords);
	}

	public List<String> getKeywords() {
		return mKeywords;
	}

	public static final class Builder {

		private final ArrayList<String> mKeywords = new ArrayList<>();

		public Builder addKeyword(String keyword) {
			mKeywords.add(keyword);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<>(mKeywords));
		}
	}
}
