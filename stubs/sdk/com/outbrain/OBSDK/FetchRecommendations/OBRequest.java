// Stand-in for the Outbrain SDK: a recommendations request for a page url and widget.
package com.outbrain.OBSDK.FetchRecommendations;

public class OBRequest {

	private final String mUrl;
	private final String mWidgetId;

	public OBRequest(String url, int widgetIndex, String widgetId) {
		mUrl = url;
		mWidgetId = widgetId;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getWidgetId() {
		return mWidgetId;
	}
}
