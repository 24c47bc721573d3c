/*
 * Dialog that offers to stop remembering a set of broadcasts. newInstance puts the broadcast array
 * and a detail flag into the arguments, and onCreate reads them back, preferring saved state.
 * onResume dismisses the dialog when there are no entries; otherwise it picks the header text from
 * the count and the detail flag, then sizes the window. The yes button sets every entry to
 * RememberType.DontRemember through WatchItemManager and then closes the dialog, while no and the
 * close icon only close it. The companion helpers find the fragment by TAG, so it has to be shown
 * under that tag.
 */
package de.evlator.klack.app

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import de.evlator.gong.model.session.WatchItemManager
import de.evlator.gong.app.AbstractDialogFragment
import de.evlator.gong.model.Channel
import de.evlator.gong.model.RememberType
import de.evlator.gong.model.broadcast.ShortBroadcastInfo
import de.evlator.gong.model.session.AbstractSession
import de.evlator.ui.TextView
import evlator.klack.phone.R

class MissingBroadcastsDialogFragment : AbstractDialogFragment() {

    companion object {
        const val TAG = "MissingBroadcastsDialogFragment"
        /**
         * Short bundle keys, used both for the arguments and for the saved state read in onCreate.
         */
        private const val ARG_MISSING_INFOS = "a"
        private const val ARG_DETAIL = "b"

        /**
         * The values go into the arguments, which the framework restores after recreation, so
         * onCreate can read them again.
         */
        fun newInstance(sbi: Array<ShortBroadcastInfo>, detail: Boolean): MissingBroadcastsDialogFragment {
            val dlg = MissingBroadcastsDialogFragment()
            val args = Bundle()
            args.putParcelableArray(ARG_MISSING_INFOS, sbi)
            args.putBoolean(ARG_DETAIL, detail)
            dlg.arguments = args
            return dlg
        }

        fun hasInstance(manager: FragmentManager?): Boolean {
            // A null manager counts as no instance.
            return if (manager != null) manager.findFragmentByTag(TAG) != null else false
        }

        fun closeInstance(manager: FragmentManager?) {
            if (manager != null) {
                val fragment: Fragment? = manager.findFragmentByTag(TAG)
                if (fragment != null && fragment is MissingBroadcastsDialogFragment) {
                    // dismissAllowingStateLoss is used so closing also works after the host has
                    // saved its state, where plain dismiss would throw.
                    fragment.dismissAllowingStateLoss()
                }
            }
        }
    }

    private var aViewBtnClose: View? = null

    // -----------------------------------------------------------------------------------------------------------------
    private var aInfos: Array<ShortBroadcastInfo?>? = null
    /**
     * Picks the header variant in onResume; the channel-specific text is used only when there is
     * exactly one entry.
     */
    private var aAsDetail = false

    // -----------------------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // STYLE_NO_FRAME: No dialog frame.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_Blank_Pending)
        // Daten
        val parcelLoader: ClassLoader? = ShortBroadcastInfo::class.java.classLoader
        // Saved state holding the list wins over the arguments, which survive recreation. With
        // neither, aInfos stays null and onResume dismisses the dialog.
        when {
            savedInstanceState != null && savedInstanceState.containsKey(ARG_MISSING_INFOS) -> {
                aAsDetail = savedInstanceState.getBoolean(ARG_DETAIL)
                // The class loader has to be set before reading, or the ShortBroadcastInfo
                // parcelables cannot be unmarshalled.
                savedInstanceState.classLoader = parcelLoader
                aInfos = savedInstanceState.getParcelableArray(ARG_MISSING_INFOS) as Array<ShortBroadcastInfo?>?
            }
            arguments != null -> {
                // arguments is non-null in this branch, so requireArguments does not throw.
                val args = requireArguments()
                aAsDetail = args.getBoolean(ARG_DETAIL)
                args.classLoader = parcelLoader
                aInfos = args.getParcelableArray(ARG_MISSING_INFOS) as Array<ShortBroadcastInfo?>?
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Touching outside or pressing back cancels the dialog without removing anything.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // -------------------------------------------------------------------------------------------------------------
        return inflater.inflate(R.layout.dialog_missing_broadcasts, container, false)
    }

    /**
     * Each view lookup allows for a missing view, so the layout may leave out any of the buttons.
     */
    override fun onViewCreated(layout: View, savedInstanceState: Bundle?) {
        super.onViewCreated(layout, savedInstanceState)
        // -------------------------------------------------------------------------------------------------------------
        // manage close and exit button
        val v: View? = layout.findViewById(R.id.icon_close)
        if (v != null) {
            aViewBtnClose = v
            v.setOnClickListener { doClose() }
        }
        layout.findViewById<View>(R.id.btn_no)?.setOnClickListener { doClose() }
        // Removal runs before doClose so that getContext() is still attached while
        // WatchItemManager is called.
        layout.findViewById<View>(R.id.btn_yes)?.setOnClickListener {
            doRemoveBroadcasts()
            doClose()
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    private fun doClose() {
        // The base class listener, if one is set, is told first; after that the fragment is
        // dismissed.
        getListener()?.onDismiss(this)
        dismiss()
    }

    private fun doRemoveBroadcasts() {
        val context: Context? = getContext()
        // Does nothing when the fragment is detached or the list is empty.
        if (context != null && aInfos != null && aInfos!!.isNotEmpty()) {
            for (info in aInfos!!) {
                // A channel id goes along only for streaming entries and is 0 otherwise; a null
                // element would throw here.
                WatchItemManager.setWatchItem(context, info!!.broadcastId, if (info.isStreaming) info.channelId else 0, RememberType.DontRemember)
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    override fun onResume() {
        super.onResume()
        // -------------------------------------------------------------------------------------------------------------
        val context: Context? = getContext()
        if (getView() != null && context != null) {
            // An empty or missing list has nothing to ask about, so the dialog closes itself on
            // resume.
            if (aInfos == null || aInfos!!.isEmpty()) {
                dismiss()
            } else {
                // -----------------------------------------------------------------------------------------------------
                // update the views
                val headerView = requireView().findViewById<TextView?>(R.id.text_content)
                if (headerView != null) {
                    if (aAsDetail) {
                        // With exactly one entry, the channel is looked up by id. If it is found,
                        // the header is formatted with "name label", so name "A" and label "B"
                        // give "A B". If it is not found, a text without the channel is used.
                        if (aInfos!!.size == 1) {
                            // detail
                            val channel: Channel? = AbstractSession.getChannelById(aInfos!![0]!!.channelId)
                            if (channel == null) {
                                headerView.text = context.getString(R.string.textMissingBroadcastDetailFmt02)
                            } else {
                                headerView.text = context.getString(R.string.textMissingBroadcastDetailFmt01, StringBuilder().append(channel.name).append(' ').append(channel.label).toString())
                            }
                        } else {
                            // In detail mode with several entries this resolves to the same plural
                            // header as normal mode.
                            headerView.text = context.getString(if (aInfos!!.size == 1) R.string.textMissingBroadcasts01 else R.string.textMissingBroadcasts02)
                        }
                    } else {
                        // normal
                        headerView.text = context.getString(if (aInfos!!.size == 1) R.string.textMissingBroadcasts01 else R.string.textMissingBroadcasts02)
                    }
                }
                // -----------------------------------------------------------------------------------------------------
                fixME()
            }
        }
    }

    /**
     * Sets the width to min(305dp, screen width minus 40dp on each side), wraps the height and
     * centres the window. Example: at density 2 and 720px width, the border is 160 and dlgWidth is
     * 610, so the width is min(610, 560) = 560.
     */
    private fun fixME() {
        if (getView() != null && getActivity() != null) {
            val outMetrics: DisplayMetrics = resources.displayMetrics
            val width: Int = outMetrics.widthPixels
            val height: Int = outMetrics.heightPixels
            val density: Float = outMetrics.density
            val dlgHBorder = (40 * 2.0f * outMetrics.density).toInt()
            val dlgWidth = (305f * outMetrics.density).toInt()
            val dlg: Dialog? = dialog
            if (dlg != null && dlg.getWindow() != null) {
                val window: Window = dlg.getWindow()!!
                val attributes: WindowManager.LayoutParams? = window.getAttributes()
                if (attributes != null) {
                    attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // On narrow screens the margin rule wins over the fixed 305dp width.
                    attributes.width = Math.min(dlgWidth, width - dlgHBorder)
                    attributes.gravity = Gravity.CENTER
                    window.setAttributes(attributes)
                }
            }
        }
    }
}
