// Stand-in for the Outbrain SDK: a paid recommendation's disclosure icon and link.
package com.outbrain.OBSDK.Entities;

public class OBDisclosure {

	private final String mIconUrl;
	private final String mClickUrl;

	public OBDisclosure(String iconUrl, String clickUrl) {
		mIconUrl = iconUrl;
		mClickUrl = clickUrl;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public String getClickUrl() {
		return mClickUrl;
	}
}
