package de.evlator.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sponsored data that replaces the recipe of one day in the custom recipe ad. The app config holds
 * an array of these per custom ad, each an object with "date" (yyyy-MM-dd), "externalId" and the
 * optional "title" and "imageUrl".
 */
public final class EatClubRecipeExternalData {

	public final String date;
	public final String externalId;
	public final String title;
	public final String imageUrl;

	private EatClubRecipeExternalData(final String pDate, final String pExternalId, final String pTitle, final String pImageUrl) {
		date = pDate;
		externalId = pExternalId;
		title = pTitle;
		imageUrl = pImageUrl;
	}

	/**
	 * Null for an entry without a date or external id, since it could never be applied or tracked.
	 */
	private static EatClubRecipeExternalData fromJson(final JSONObject pJson) {
		if (pJson == null) return null;
		final String date = opt(pJson, "date");
		final String externalId = opt(pJson, "externalId");
		if (date == null || externalId == null) return null;
		return new EatClubRecipeExternalData(date, externalId, opt(pJson, "title"), opt(pJson, "imageUrl"));
	}

	/**
	 * The first usable override for the recipe's day in the ad's configured overrides, or null when
	 * none is for that day.
	 */
	public static EatClubRecipeExternalData getOverrideForDate(final String pDate, final JSONArray pOverrides) {
		if (pDate == null || pOverrides == null) return null;
		for (int i = 0; i < pOverrides.length(); i++) {
			final EatClubRecipeExternalData data = fromJson(pOverrides.optJSONObject(i));
			if (data != null && pDate.equals(data.date)) return data;
		}
		return null;
	}

	private static String opt(final JSONObject pJson, final String pKey) {
		if (pJson.isNull(pKey)) return null;
		final String value = pJson.optString(pKey, "").trim();
		return value.length() == 0 ? null : value;
	}
}
