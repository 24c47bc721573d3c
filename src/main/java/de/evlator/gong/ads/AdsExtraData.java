/*
 * Holds one ad placement's settings and, when constructed, writes a derived banner name into them.
 * Settings is a plain bag of public fields. Companion.Settings extends it with extra keyword
 * lists, a page URL and setters, so it can be passed wherever Settings is expected. The
 * constructor keeps the caller's Settings object itself rather than a copy, so the name it writes
 * and later keyword updates are visible to the caller.
 */
package de.evlator.gong.ads;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsExtraData {

    private final static String TAG = "AdsExtraData";

    public static class Settings {
        public boolean suppressDetach = false;
        public int viewType;
        public int position;
        public String pageIdentifier;
        public String pageUrl;
        public String nameExtra;
        public String category;
        public String genre;
        public List<String> keywords;
        public String name;
        public boolean parallaxFeatureEnabled = false;
        /**
         * Starts as true, unlike the other flags, which default to false.
         */
        public boolean forceReload = true;
    }

    /** The settings as the list and detail pages fill them in, through setters. */
    public static final class Companion {

        public static class Settings extends AdsExtraData.Settings {
            public boolean matchTitleWWA;
            public boolean needMatchingTitle;
            public List<String> keywordsWWA;
            public List<String> keywordsGAM;
            public String taboolaPageUrl;

            /**
             * The default keywords share the base keywords field, so this setter and
             * updateKeywords write the same value.
             */
            public void setKeywordsDefault(List<String> pKeywords) { keywords = pKeywords; }
            public List<String> getKeywordsDefault() { return keywords; }
            public void setPosition(int pPosition) { position = pPosition; }
            public void setPageIdentifier(String pPageIdentifier) { pageIdentifier = pPageIdentifier; }
            public void setViewType(int pViewType) { viewType = pViewType; }
            public void setMatchTitleWWA(boolean pMatchTitleWWA) { matchTitleWWA = pMatchTitleWWA; }
            public void setNeedMatchingTitle(boolean pNeedMatchingTitle) { needMatchingTitle = pNeedMatchingTitle; }
            public void setKeywordsWWA(List<String> pKeywords) { keywordsWWA = pKeywords; }
            public void setKeywordsGAM(List<String> pKeywords) { keywordsGAM = pKeywords; }
            public void setTaboolaPageUrl(String pUrl) { taboolaPageUrl = pUrl; }
        }
    }

    /**
     * The same object passed to the constructor.
     */
    Settings aSettings;


    public AdsExtraData(final Settings pSettings) {
        super();
        aSettings = pSettings;
        final StringBuilder builder = new StringBuilder();
        builder.append("Banner");

        // Only the low three bits count: a viewType of 12 gives 4, which adds "_Details". Values 0
        // and 7 log an error and add no suffix.
        switch (pSettings.viewType & 7) {
            case 1:
                builder.append("_Program");
                break;
            case 2:
                builder.append("_Search");
                break;
            case 3:
                builder.append("_TV-Planer");
                break;
            case 4:
                builder.append("_Details");
                break;
            case 5:
                builder.append("_Highlights");
                break;
            case 6:
                builder.append("_Overview");
                break;
            default:
                Log.e(TAG, "Unknown view type found: " + pSettings.viewType);
        }

        // The position is appended even for unknown types, so viewType 0 with position 2 gives
        // "Banner_2", and type 4 with position 3 and nameExtra "top" gives "Banner_Details_3_top".
        builder.append("_").append(pSettings.position);
        // A null or empty nameExtra is left out.
        if (!TextUtils.isEmpty(pSettings.nameExtra)) {
            builder.append("_").append(pSettings.nameExtra);
        }

        // Overwrites any name already set on the caller's object.
        aSettings.name = builder.toString();
    }

    private Map<String, String> toMap(String... pKeywords) {
        if (pKeywords.length % 2 != 0)
            return null;

        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pKeywords.length; i += 2)
            map.put(pKeywords[i], pKeywords[i + 1]);
        return map;
    }

    public void updateKeywords(List<String> pKeywords) {
        // Only the list is replaced; the name built in the constructor stays the same.
        aSettings.keywords = pKeywords;
    }
}
