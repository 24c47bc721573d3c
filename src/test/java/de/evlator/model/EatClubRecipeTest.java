/*
 * Reads recipes from a JSON array with JsonReader and EatClubRecipe.fromReader, keeps only the
 * non-null results, and then applies overrides matched by date through EatClubRecipeExternalData.
 * The input mixes two full recipes with an object whose id is 0 and a bare string. fromReader must
 * return null for those two and still consume them, otherwise the loop never reaches endArray.
 */
package de.evlator.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.evlator.json.JsonReader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EatClubRecipeTest {

	@Test
	public void readsUsableRecipesAndOverridesOnlyTheirOwnDay() throws Exception {
		JsonReader reader = new JsonReader("[{\"id\":7,\"title\":\"Suppe\",\"date\":\"2026-12-16\",\"tags\":[1,2]},"
				+ "{\"id\":0,\"title\":\"ohne Id\"},\"kein Objekt\",{\"id\":8,\"title\":\"Brot\",\"date\":\"2026-12-17\"}]");
		List<EatClubRecipe> recipes = new ArrayList<>();
		assertTrue(reader.optBeginArray());
		// The loop ends only if fromReader moves past every element, including the ones it
		// rejects.
		while (reader.hasNext()) {
			EatClubRecipe recipe = EatClubRecipe.fromReader(reader);
			if (recipe != null) recipes.add(recipe);
		}
		reader.endArray();
		assertEquals(2, recipes.size());

		// The entry for the 16th has no external id and so is never applied.
		JSONArray overrides = new JSONArray("[{\"date\":\"2026-12-16\",\"title\":\"ohne Id\"},"
				+ "{\"date\":\"2026-12-17\",\"externalId\":\"ext-1\",\"title\":\"Gesponsert\"}]");
		// The only override with the first recipe's date has no externalId, so no override is
		// returned.
		assertNull(EatClubRecipeExternalData.getOverrideForDate(recipes.get(0).date, overrides));
		EatClubRecipe bread = recipes.get(1);
		// The second recipe's date matches the override with "ext-1", whose title replaces the
		// recipe's.
		bread.overrideWith(EatClubRecipeExternalData.getOverrideForDate(bread.date, overrides));

		assertFalse(recipes.get(0).getOverride());
		assertTrue(bread.getOverride());
		assertEquals("ext-1", bread.getExternalId());
		assertEquals("Gesponsert", bread.title);
	}
}
