/*
 * Builds a horizontally scrolling, snapping recycler view ad whose recipe items are fetched from a
 * JSON URL and cached per ad id for one hour. The cache and task state live in the companion, so
 * all factory instances share them. createAd inflates the layout and calls getData with a
 * callback. getData either answers at once from a fresh cache entry or starts or joins a
 * CustomAdTask keyed by ad id and URL. The task parses the response in onProcess and applies
 * per-date overrides from the app config. In onFinish it stores the result through addData and
 * then notifies every waiting callback, which reads adDataMap and hands the recipe list to the
 * adapter.
 */
package de.evlator.klack.model

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.evlator.ads.CustomAdSettings
import de.evlator.ads.ICustomAdFactory
import de.evlator.app.ContextProvider
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.net.http.HttpClient
import de.evlator.net.http.HttpClientJsonReaderTask
import de.evlator.json.JsonException
import de.evlator.json.JsonReader
import de.evlator.model.EatClubRecipe
import de.evlator.model.EatClubRecipeExternalData
import de.evlator.ui.IRequestSlideListener
import de.evlator.ui.LinearSnapHelper
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import evlator.klack.phone.R

class CustomAdFactoryImpl: ICustomAdFactory {

    companion object {

        private const val TAG = "CustomAdFactoryImpl"
        /**
         * Because this is false, logMe never writes anything.
         */
        private const val DEBUG = false

        fun logMe(s: String) {
            if (DEBUG) {
                Log.d(TAG, s)
            }
        }

        /**
         * 1000 * 60 * 60 = 3,600,000 ms.
         */
        private const val LIFE_TIME = 1000L * 60L * 60L   // 1h

        /**
         * Keyed by ad id. addData fills it, and getData evicts expired entries.
         */
        internal val adDataMap = HashMap<String, AdData>()
        /**
         * Holds running tasks. A task removes itself in onFinish or onFailure.
         */
        private val taskList = ArrayList<CustomAdTask>()
        /**
         * Weak references, so this list does not keep ad views alive. Entries leave the list only
         * through onDestroy.
         */
        private val customAdList = ArrayList<WeakReference<View>>()

        @Synchronized
        private fun getTaskById(adId: String): CustomAdTask? {
            return taskList.firstOrNull { adId == it.adId }
        }

        @Synchronized
        private fun getData(adId: String, url: String, callback: ITaskCallback? = null) {

            logMe("getData for adId = $adId and url = $url")

            synchronized(adDataMap) {

                val now = System.currentTimeMillis()
                var data = adDataMap[adId]

                // An entry stored at time T is served while now <= T + 3,600,000. At T + 3,600,001
                // it is removed and refetched.
                if (data != null && (data.time + LIFE_TIME) < now) {
                    logMe("data to old, remove")
                    adDataMap.remove(adId)
                    data = null
                }

                if (data != null) {
                    logMe("data found")
                    // In this case the callback runs synchronously on the calling thread, before
                    // getData returns.
                    callback?.onFinished()
                    return
                }
            }

            logMe("try request data")

            synchronized(taskList) {
                // A running task is matched by URL and adId. Its result is stored under the adId that
                // task was created with.
                val t = taskList.firstOrNull { url == it.dataUrl && adId == it.adId }

                var task: CustomAdTask? = null
                if (t != null) {
                        // an equivalent task is already running -> just add callback
                        if (callback != null) {
                            t.addCallback(callback)
                        }
                        task = t
                }

                // The task is added to taskList before execute, so a later call with the same ad
                // id and URL joins it instead of starting a second request.
                if (task == null) {
                    // create new task
                    logMe("create task for adId = $adId and url = $url")
                    task = CustomAdTask(adId, url, callback)
                    taskList.add(task)
                    task.execute(HttpClient.FLAG_FORK or HttpClient.FLAG_ADD_DEVICE_INFO)
                } else {
                    logMe("there is already a task for this url running, add callback and skip")
                }
            }
        }

        @Synchronized
        private fun addData(data: AdData) {
            logMe("add data: ${data.daId}, ${data.dataUrl}")
            synchronized(adDataMap) {
                adDataMap.put(data.daId, data)
            }
        }

        /**
         * Only daId is a constructor property, so equals and hashCode compare the ad id alone.
         */
        data class AdData(val daId: String) {
            var dataUrl: String? = null
            var adData: List<EatClubRecipe>? = null
            /**
             * Milliseconds since the epoch when parsing finished. getData compares it against
             * LIFE_TIME.
             */
            var time: Long = 0
        }

        /**
         * Fetches and parses one ad's recipe list. It holds the parsed result in adData until
         * onFinish caches it.
         */
        internal class CustomAdTask(internal val adId: String, internal val dataUrl: String, callback: ITaskCallback? = null): HttpClientJsonReaderTask() {

            private var adData: AdData? = null
            /**
             * Callbacks are held until the task finishes or fails, then the list is cleared.
             */
            private val callbacks = ArrayList<ITaskCallback>()

            /**
             * Set when the response does not start with a JSON object.
             */
            private var isProcessingError = false

            // evaluated once when the task is created
            val isError = state == 7 || isProcessingError
            val isDone = state >= 4

            init {
                if (callback != null) {
                    callbacks.add(callback)
                }
            }

            @Throws(MalformedURLException::class)
            override fun getUrl(): URL {
                // Throws MalformedURLException if dataUrl is not a valid URL.
                return URL(dataUrl)
            }

            fun addCallback(callback: ITaskCallback?) {
                // A null callback is ignored.
                if (callback != null) {
                    callbacks.add(callback)
                }
            }

            @Throws(JsonException::class, IOException::class)
            override fun onProcess(reader: JsonReader) {

                // Expects an object with imageServer and recipes keys. Any other key is skipped.
                logMe("onProcess for adId = $adId and url = $dataUrl")

                if (!reader.optBeginObject()) {
                    isProcessingError = true
                    return
                }

                val ret = ArrayList<EatClubRecipe>()
                var imageServerUrl: String? = null

                while (reader.hasNext()) {
                    val name = reader.nextName()

                    when (name) {

                        "imageServer" -> {
                            // Only recipes read after this key get the server URL. If recipes
                            // appears first in the object, those recipes get a null imageServer.
                            imageServerUrl = reader.optString()
                        }

                        "recipes" -> {

                            if (!reader.optBeginArray()) {
                                // Returns without setting adData, so onFinish treats the task as
                                // failed.
                                return
                            }

                            while (reader.hasNext()) {
                                try {
                                    // A recipe that throws is logged and left out, and the loop
                                    // continues with the next element. A null result is also left
                                    // out.
                                    val recipe = EatClubRecipe.fromReader(reader)
                                    if (recipe != null) {
                                        ret.add(recipe)
                                        recipe.imageServer = imageServerUrl

                                        // generate imageUrl
                                        val sb = Uri.parse(imageServerUrl).buildUpon()

                                        // The path segment is twice the list item height in
                                        // pixels. For example, a height of 120 px and recipe id 42
                                        // give <imageServer>/240/42_1.webp.
                                        val width = ContextProvider.getAnyContext().resources.getDimensionPixelOffset(R.dimen.bc_list_item_height) * 2
                                        val boxConfiguration = width.toString()

                                        sb.appendPath(boxConfiguration)
                                        sb.appendPath(recipe.id.toString() + "_1.webp")

                                        recipe.imageUrl = sb.toString()

                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                            }

                            reader.endArray()
                        }

                        else -> {
                            reader.skipValue()
                        }
                    }
                }

                reader.endObject()

                // get overrides
                val overrides = AbstractAppConfig.getOverridesForCustomAdById(adId)

                // Recipes without a date, or without a matching override for their date, stay
                // unchanged.
                if (overrides != null) {

                    // add external data
                    for (recipe in ret) {
                        val d = recipe.date
                        if (d != null) {
                            val ext = EatClubRecipeExternalData.getOverrideForDate(d, overrides)
                            if (ext != null) {
                                recipe.overrideWith(ext)
                            }
                        }
                    }
                }

                // adData is set only after a complete parse. onFinish relies on it being null to
                // detect a failed parse.
                val data = AdData(adId)
                data.adData = ret
                data.time = System.currentTimeMillis()
                data.dataUrl = dataUrl
                adData = data

            }

            override fun onFinish() {

                logMe("onFinish for adId = $adId and url = $dataUrl")

                // The error path goes through onFailure, so task removal and failure callbacks are
                // handled in one place.
                if (isError || adData == null) {
                    // handle processing error
                    // handle error
                    onFailure(0, 0, null)
                    return
                }

                // On success the task removes itself before caching and notifying. This way, later
                // getData calls with the same key no longer attach callbacks to this finished
                // task.
                taskList.remove(this)

                val a = adData
                if (a != null) {
                    addData(a)
                }
                triggerFinished()

            }

            override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {

                logMe("onFailure for adId = $adId and url = $dataUrl")

                taskList.remove(this)
                triggerFailed()
            }

            private fun triggerFinished() {

                // make reverse loop to get old indices and allow removing during loop
                for (i in callbacks.indices.reversed()) {
                    val c = callbacks[i]
                    // Because the loop runs in reverse, callbacks run in reverse order of
                    // addition. For callbacks [A, B], B runs first, then A.
                    c.onFinished()
                }
                // Clearing the list drops the callbacks and the recycler views they capture once
                // they have been notified.
                callbacks.clear()

            }

            private fun triggerFailed() {

                // make reverse loop to get old indices and allow removing during loop
                for (i in callbacks.indices.reversed()) {
                    val c = callbacks[i]
                    // Failure is also reported in reverse order of addition.
                    c.onFailed()
                }
                callbacks.clear()

            }

        }

        /**
         * For each completed task, a registered callback receives either onFinished or onFailed,
         * never both.
         */
        internal interface ITaskCallback {
            fun onFinished()
            fun onFailed()
        }

    }

    // implementation

    override fun createAd(ctx: Context, settings: CustomAdSettings): View? {

        // Returns null, without inflating anything, when the ad id or data URL is blank, or when
        // the container view is not a RecyclerView.
        logMe("createAd")

        if (settings.adId.isNullOrBlank() || settings.dataUrl.isNullOrBlank()) {
            return null
        }

        // inflate main layout
        val layout = LayoutInflater.from(ctx).inflate(R.layout.custom_ad_horizontal_recycler_view, null, false)

        val recyclerView: RecyclerView = layout.findViewById<View>(R.id.custom_ad_container) as? RecyclerView ?: return null

        val recyclerAdapter = CustomAdRecyclerAdapter()
        // Advances by one item. For example, if the first visible item is 2 of 5, it scrolls to 3.
        // If the first visible item is 4 of 5, nothing happens.
        recyclerAdapter.requestSlideListener = IRequestSlideListener {
            val layoutManager: RecyclerView.LayoutManager? = recyclerView.layoutManager
            if (layoutManager != null && layoutManager is LinearLayoutManager) {
                val currentItemPosition: Int = layoutManager.findFirstVisibleItemPosition()
                if (recyclerAdapter.itemCount > (currentItemPosition + 1)) {
                    recyclerView.smoothScrollToPosition(currentItemPosition + 1)
                }
            }
        }

        // attach adapter to recycler view
        recyclerView.adapter = recyclerAdapter

        // config snap for recyclerview
        LinearSnapHelper().attachToRecyclerView(recyclerView)



        val adId = settings.adId
        val dataUrl = settings.dataUrl

        // The blank check above guarantees dataUrl is non-null. With a fresh cache entry,
        // onFinished runs inside this call, before the layout is returned.
        getData(adId, dataUrl!!, object: ITaskCallback {
            override fun onFailed() {
                logMe("getData failed")
                (recyclerView.adapter as? CustomAdRecyclerAdapter)?.let {
                    // On failure the adapter receives null instead of a recipe list.
                    it.setData(null)
                }
            }
            override fun onFinished() {
                logMe("getData finished")
                // Reads by settings.adId, which is the key the task stored its data under through
                // addData.
                val a = adDataMap[settings.adId]
                if (a != null) {
                    (recyclerView.adapter as? CustomAdRecyclerAdapter)?.let {
                        it.setData(a.adData)
                    }
                }
            }
        })

        // Tracked weakly. onDestroy removes the entry again.
        customAdList.add(WeakReference(layout))

        return layout
    }

    override fun onPause(adView: View?) {
        // onPause, onResume and onRefresh only log. They do not touch the view or any cached data.
        logMe("onPause")
    }

    override fun onResume(adView: View?) {
        logMe("onResume")
    }

    override fun onRefresh(ctx: Context, adView: View?) {
        logMe("onRefresh")
    }

    override fun onDestroy(adView: View?) {
        logMe("onDestroy")

        // A null view changes nothing.
        if (adView != null) {
            // find in list and remove it
            for (i in (0..(customAdList.size - 1))) {
                val element = customAdList[i].get()
                // Entries whose view has already been collected are skipped, not removed.
                if (element != null) {
                    if (adView == element) {
                        customAdList.removeAt(i)
                        break
                    }
                }
            }
        }
    }
}
