package de.evlator.ads;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Taboola recommendation: its title, the branding shown above it, its image and the two links
 * (the recommendation itself and Taboola's own disclosure page).
 */
public final class TaboolaAdData implements INativeAdData {

	private final String aTitle;
	private final String aBody;
	private final String aAdImageUrl;
	private final String aOnClickUrl;
	private final String aOnTaboolaClickUrl;

	private TaboolaAdData(final String pTitle, final String pBody, final String pAdImageUrl, final String pOnClickUrl, final String pOnTaboolaClickUrl) {
		aTitle = pTitle;
		aBody = pBody;
		aAdImageUrl = pAdImageUrl;
		aOnClickUrl = pOnClickUrl;
		aOnTaboolaClickUrl = pOnTaboolaClickUrl;
	}

	/**
	 * Reads one entry of a recommendations reply ("name", "branding", "url" and the first
	 * "thumbnail" url). An entry without a name or url is no ad and gives null.
	 */
	static TaboolaAdData fromJson(final JSONObject pItem, final String pOnTaboolaClickUrl) {
		if (pItem == null) return null;
		final String title = Utils.optString(pItem, "name");
		final String url = Utils.optString(pItem, "url");
		if (title == null || url == null) return null;
		final JSONArray thumbnails = pItem.optJSONArray("thumbnail");
		final String image = thumbnails == null ? null : Utils.optString(thumbnails.optJSONObject(0), "url");
		return new TaboolaAdData(title, Utils.optString(pItem, "branding"), image, url, pOnTaboolaClickUrl);
	}

	public String getTitle() {
		return aTitle;
	}

	public String getBody() {
		return aBody;
	}

	public String getAdImageUrl() {
		return aAdImageUrl;
	}

	public String getOnClickUrl() {
		return aOnClickUrl;
	}

	public String getOnTaboolaClickUrl() {
		return aOnTaboolaClickUrl;
	}

	@Override
	public String getAdTitle() {
		return aTitle;
	}

	@Override
	public String getAdBody() {
		return aBody;
	}
}
