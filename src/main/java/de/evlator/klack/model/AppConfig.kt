/*
 * Extends the base app configuration so that each readAdConfig call, after the base read, also
 * fills the program title list, the premium page boxes, the stoerer and the more-offers flag, and
 * hands the ad layer config on. Everything comes from Firebase Remote Config. When no remote
 * config is available, the method returns early and all of these fields keep their earlier values.
 * Each sub-reader catches its own errors, so a malformed value never stops the reads that follow
 * it.
 */
package de.evlator.klack.model

import android.util.Log
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.klack.util.PremiumPageUtil
import org.json.JSONArray
import org.json.JSONObject

class AppConfig : AbstractAppConfig() {

    companion object {
        private const val TAG = "KlackAppConfig"
        const val PROGRAM_TITLE_MAGENTA_ALL = "all programs"
    }

    /**
     * Cleared at the start of each read. On a parse error it holds only the entries added before
     * the failure.
     */
    val programTitlesMagenta = ArrayList<String>()

    // premium page stuff
    val boxes = ArrayList<PremiumPageUtil.PremiumBox>()
    /**
     * Replaced only when premium_page_config parses up to the stoerer entry. Otherwise it keeps
     * null or the value from an earlier read.
     */
    var stoerer: PremiumPageUtil.Stoerer? = null
        private set
    /**
     * Becomes false when the show_more_offers key is absent from a premium config that otherwise
     * parses.
     */
    var showMoreOffers: Boolean = false
        private set

    override fun readAdConfig() {
        super.readAdConfig()

        if (aFirebaseRemoteConfig == null) {
            return
        }

        readMagentaStuff()

        // The order matters only in that the premium page and ad layer reads run after
        // readMagentaStuff. A failure in one does not skip the others.
        readPremiumPageConfig(aFirebaseRemoteConfig.getString("premium_page_config"))

        readAdLayerConfig(aFirebaseRemoteConfig.getString("ad_layer_config"))
    }

    private fun readMagentaStuff() {
        if (aFirebaseRemoteConfig != null) {
            programTitlesMagenta.clear()
            try {
                // The value must be a JSON array of strings. For example, ["a","b"] adds "a" then
                // "b", in that order.
                val json = JSONArray(aFirebaseRemoteConfig.getString("programTitlesMagenta"))
                val count = json.length()
                (0 until count).forEach { i ->
                    programTitlesMagenta.add(json.getString(i))
                }
            } catch (t: Throwable) {
                Log.w(TAG, "error read magenta data")
            }
        }
    }

    private fun readPremiumPageConfig(config: String?) {

        if (config != null) {

            try {
                val json = JSONObject(config)

                // boxes
                boxes.clear()
                // The box order is fixed: index 0 is built from the headline string and index 1
                // from the special_box object. A failure after the clear leaves only the boxes
                // added so far.
                boxes.add(
                    PremiumPageUtil.readBoxConfig(
                        json.getString("premium_page_headline"),
                        0
                    )
                )
                boxes.add(
                    PremiumPageUtil.readBoxConfig(
                        json.getJSONObject("special_box").toString(),
                        1
                    )
                )

                // stoerer
                stoerer = PremiumPageUtil.Stoerer(json.getJSONObject("stoerer").toString())

                showMoreOffers = json.optBoolean("show_more_offers", false)

            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

}
