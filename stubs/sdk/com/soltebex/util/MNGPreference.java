// Stand-in for the SolteBex (MAdvertise) ad SDK: targeting data sent with a request.
package com.soltebex.util;

public class MNGPreference {

	private String mKeyword;

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}

	public String getKeyword() {
		return mKeyword;
	}

	public void setAdChoicePosition(int position) {
		// the stand-in's ads carry no AdChoices mark
	}
}
