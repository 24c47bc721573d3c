// Stand-in for the Outbrain SDK: the recommendations answering one request.
package com.outbrain.OBSDK.Entities;

import java.util.ArrayList;
import java.util.List;

public class OBRecommendationsResponse {

	private final ArrayList<OBRecommendation> mAll;

	public OBRecommendationsResponse(List<OBRecommendation> all) {
		mAll = new ArrayList<>(all);
	}

	public ArrayList<OBRecommendation> getAll() {
		return mAll;
	}

	/**
	 * Null past the end, so callers can probe positions.
	 */
	public OBRecommendation get(int index) {
		return index >= 0 && index < mAll.size() ? mAll.get(index) : null;
	}
}
