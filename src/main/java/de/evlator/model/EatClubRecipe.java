package de.evlator.model;

import de.evlator.json.JsonException;
import de.evlator.json.JsonReader;

import java.io.IOException;
import java.util.Objects;

/**
 * One recipe of the custom recipe ad, as listed in the ad's content feed. The image url is built
 * by the ad factory from the feed's image server. A recipe may be overridden for its date by
 * sponsored external data ({@link EatClubRecipeExternalData}), which replaces what it shows, and
 * marks it for view tracking.
 */
public final class EatClubRecipe {

	public long id;
	public String title;
	/**
	 * The day the recipe is featured, as yyyy-MM-dd; null when it has none.
	 */
	public String date;
	public String imageServer;
	public String imageUrl;

	private String aExternalId;
	private boolean aOverride;

	/**
	 * Reads one entry of the feed's "recipes" array: an object with "id", "title" and "date";
	 * other keys are skipped. A non-object entry is skipped and gives null, as does an entry
	 * without a positive id or a title.
	 */
	public static EatClubRecipe fromReader(final JsonReader pReader) throws IOException, JsonException {
		if (!pReader.optBeginObject()) return null;

		final EatClubRecipe recipe = new EatClubRecipe();
		while (pReader.hasNext()) {
			switch (pReader.nextName()) {
				case "id":
					recipe.id = pReader.optLong(0L);
					break;
				case "title":
					recipe.title = pReader.optString(null);
					break;
				case "date":
					recipe.date = pReader.optString(null);
					break;
				default:
					pReader.skipValue();
					break;
			}
		}
		pReader.endObject();

		return recipe.id > 0 && recipe.title != null ? recipe : null;
	}

	/**
	 * Takes the sponsored title and image of the external data where it has them.
	 */
	public void overrideWith(final EatClubRecipeExternalData pData) {
		if (pData.title != null) title = pData.title;
		if (pData.imageUrl != null) imageUrl = pData.imageUrl;
		aExternalId = pData.externalId;
		aOverride = true;
	}

	/**
	 * True when external data overrides this recipe; only then are its views tracked.
	 */
	public boolean getOverride() {
		return aOverride;
	}

	public String getExternalId() {
		return aExternalId;
	}

	@Override
	public boolean equals(final Object pOther) {
		if (pOther == this) return true;
		if (!(pOther instanceof EatClubRecipe)) return false;
		final EatClubRecipe other = (EatClubRecipe) pOther;
		return id == other.id
				&& aOverride == other.aOverride
				&& Objects.equals(title, other.title)
				&& Objects.equals(date, other.date)
				&& Objects.equals(imageUrl, other.imageUrl)
				&& Objects.equals(aExternalId, other.aExternalId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, title, date, imageUrl, aExternalId, aOverride);
	}
}
