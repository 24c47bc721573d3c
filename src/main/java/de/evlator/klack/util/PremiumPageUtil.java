/*
 * Turns premium-page configuration strings into box objects. readBoxConfig selects the box type
 * from an int code: HeaderBox takes the string as the headline, while SpecialBox reads its texts
 * and product from a JSON object. Stoerer parses its two image URLs from JSON, and missing keys
 * give empty strings.
 */
package de.evlator.klack.util;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Utility Klasse: Praktische Helper Funktion für In-App Display
 */
public class PremiumPageUtil {
	/**
	 * Type codes for readBoxConfig; any other value yields null.
	 */
	public static final int TYPE_HEADER = 0;
	public static final int TYPE_SPECIAL = 1;


	/**
	 * Basisklasse für die Konfigurationsboxen der Premium-Seite
	 */
	public static class PremiumBox {
		/**
		 * The base class ignores the source string.
		 */
		PremiumBox(String aSource) {
		}
	}

	/**
	 * Speichert das Stoerer Config Objekt
	 */
	public static class Stoerer extends PremiumBox {
		/**
		 * Bild-URL des Störers
		 */
		public String imageUrl;

		/**
		 * Bild-URL des Störers bei aktivem Abo
		 */
		public String activeImageUrl;

		public Stoerer(String aSource) {
			super(aSource);

			try {
				// If the JSON is invalid, the stack trace is printed and both URLs stay null.
				JSONObject aJSONObject = new JSONObject(aSource);
				imageUrl = aJSONObject.optString("stoerer_image_url");
				activeImageUrl = aJSONObject.optString("stoerer_image_url_paid");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Speichert die Headline
	 */
	public static class HeaderBox extends PremiumBox {
		public String headline;

		HeaderBox(String aSource) {
			super(aSource);

			// An empty source leaves the headline null.
			if (TextUtils.isEmpty(aSource)) return;

			headline = aSource;
		}


	}

	public static class SpecialBox extends PremiumBox {
		public String greyHeadline;
		public String blueHeadline;
		public String subHeadline;
		public String thirdLine;
		public String forthLine;
		public String btnText;
		public String product;

		SpecialBox(String aSource) {
			super(aSource);

			if (TextUtils.isEmpty(aSource)) return;

			try {
				JSONObject aJSONObject = new JSONObject(aSource);
				greyHeadline = aJSONObject.optString("gray_box_headline");
				blueHeadline = aJSONObject.optString("blue_box_headline");
				subHeadline = aJSONObject.optString("blue_box_sub_headline");
				thirdLine = aJSONObject.optString("blue_box_third_line");
				forthLine = aJSONObject.optString("blue_box_forth_line");
				btnText = aJSONObject.optString("call_to_action_button_text");
				product = aJSONObject.optString("special_product");
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for an empty source or an unknown type; malformed JSON still returns a
	 * SpecialBox with null fields, because its constructor catches the error.
	 */
	public static PremiumBox readBoxConfig(String aSource, int aType) {
		if (TextUtils.isEmpty(aSource)) return null;

		try {
			return aType == TYPE_HEADER ? new HeaderBox(aSource) : aType == TYPE_SPECIAL ? new SpecialBox(aSource) : null;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return null;
	}
}
