/*
 * Shows the configured subscription boxes in a RecyclerView, switching between an offer layout and
 * an active-subscription layout depending on whether the application reports a payment
 * subscription. The item count, view types and bindings all ask hasPurchase() on each call rather
 * than storing the answer. While attached to at least one RecyclerView, the adapter is registered
 * with PaymentVault as a purchase listener. A coupon result or a purchase update rebinds every row
 * through notifyDataSetChanged. Special rows also load an image from the global config's Stoerer
 * with Picasso.
 */
package de.evlator.klack.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.evlator.gong.model.AbstractAppConfig
import de.evlator.gong.model.PaymentVault
import de.evlator.klack.app.Application
import de.evlator.klack.util.PremiumPageUtil.HeaderBox
import de.evlator.klack.util.PremiumPageUtil.PremiumBox
import de.evlator.klack.util.PremiumPageUtil.SpecialBox
import de.evlator.klack.util.PremiumPageUtil.Stoerer
import de.evlator.gong.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.util.Helper
import evlator.klack.phone.R

class SubscriptionAdapter(private val mConfig: AppConfig, private val mListener: OnButtonClickListener) : RecyclerView.Adapter<SubscriptionAdapter.BaseViewHolder>(), IPurchaseActionListener {
    /**
     * Tracks the RecyclerViews this adapter is attached to, so the PaymentVault listener is added
     * on the first attach and removed only after the last detach.
     */
    private val recyclerViews = ArrayList<RecyclerView>()
    private val boxes: List<PremiumBox> = mConfig.boxes
    /**
     * Starts from the coupon PaymentVault holds at construction and is replaced by
     * onCrossDeviceCouponFinished, possibly with null.
     */
    private var coupon: CrossDeviceCoupon? = PaymentVault.getCrossDeviceCoupon()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Registration happens only on the change from zero to one attached view.
        if (recyclerViews.isEmpty()) {
            PaymentVault.addPurchaseActionListener(this)
        }
        // Ignores a repeated attach of the same view, so a single detach empties the list again.
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.remove(recyclerView)
        if (recyclerViews.isEmpty()) {
            PaymentVault.removePurchaseActionListener(this)
        }
    }

    /**
     * With a purchase the list is always two rows, e.g. five configured boxes show as a header and
     * one special row; otherwise there is one row per box.
     */
    override fun getItemCount(): Int = when (hasPurchase()) {
        true -> 2
        false -> boxes.size
    }

    /**
     * With a purchase only the position counts: 0 is the header and any later position is special.
     * Without one the box's class decides, and any other PremiumBox subtype gets
     * VIEW_TYPE_UNKNOWN.
     */
    override fun getItemViewType(position: Int): Int = when (hasPurchase()) {
        true -> if (position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_SPECIAL
        false -> when {
            boxes[position] is HeaderBox -> VIEW_TYPE_HEADER
            boxes[position] is SpecialBox -> VIEW_TYPE_SPECIAL
            else -> VIEW_TYPE_UNKNOWN
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The position indexes boxes directly in both modes, and the casts below rely on the box
        // at that index matching the view type.
        val box: PremiumBox = boxes[position]

        when (holder.itemViewType) {
            // The base update has an empty body, so unknown rows keep their inflated layout as is.
            VIEW_TYPE_UNKNOWN -> holder.update(box)
            VIEW_TYPE_HEADER -> (holder as HeaderHolder).update((box as HeaderBox))
            VIEW_TYPE_SPECIAL -> (holder as SpecialHolder).update((box as SpecialBox))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Unknown types reuse the header layout inside a plain BaseViewHolder, which looks up no
        // views.
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderHolder(inflater.inflate(R.layout.subframe_subscription_header, parent, false))
            VIEW_TYPE_SPECIAL -> SpecialHolder(inflater.inflate(R.layout.subframe_subscription_special, parent, false))
            else -> BaseViewHolder(inflater.inflate(R.layout.subframe_subscription_header, parent, false))
        }
    }

    /**
     * After the subscription state changes, the list reflects it only once a rebind runs, as
     * onPurchasesUpdated triggers.
     */
    private fun hasPurchase(): Boolean = Application.getInstance().hasPaymentSubscription()

    interface OnButtonClickListener {
        fun onPurchaseClicked(product: String)
    }

    open inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This method is final, so the subclasses' typed update methods are overloads chosen by
         * the argument's static type, which is why onBindViewHolder casts both holder and box.
         */
        fun update(box: PremiumBox) {
        }
    }

    private inner class HeaderHolder(itemView: View) : BaseViewHolder(itemView) {

        var headerTextView: TextView? = itemView.findViewById(R.id.subscribe_header)

        fun update(box: HeaderBox) {
            super.update(box)

            // In the purchased state a fixed literal replaces the configured headline.
            headerTextView?.text = when (hasPurchase()) {
                true -> "Werbung abgeschaltet"
                false -> box.headline
            }
        }
    }

    private inner class SpecialHolder(itemView: View) : BaseViewHolder(itemView) {

        var notRunningGroup: Group? = itemView.findViewById(R.id.subscription_not_running)
        var runningGroup: Group? = itemView.findViewById(R.id.subscription_running)
        var greyHeadTextView: TextView? = itemView.findViewById(R.id.grey_box_headline)
        var blueHeadTextView: TextView? = itemView.findViewById(R.id.blue_box_headline)
        var blueSubHeadTextView: TextView? = itemView.findViewById(R.id.blue_box_sub_headline)
        var blueThirdTextView: TextView? = itemView.findViewById(R.id.blue_box_third_line)
        var blueFourthTextView: TextView? = itemView.findViewById(R.id.blue_box_fourth_line)
        var blueBtnTextView: TextView? = itemView.findViewById(R.id.subscribe_btn)
        var blueBtnBg: View? = itemView.findViewById(R.id.lh_3)

        var blueRunningText: TextView? = itemView.findViewById(R.id.blue_box_running_text)
        var blueRunningCoupon: TextView? = itemView.findViewById(R.id.blue_box_running_coupon)

        var stoererImageView: ImageView? = itemView.findViewById(R.id.subscribe_stoerer)

        fun update(box: SpecialBox) {
            super.update(box)

            // Exactly one group is visible: the running group for an active subscription, the
            // offer group otherwise.
            when (hasPurchase()) {
                true -> {
                    notRunningGroup?.visibility = View.GONE
                    runningGroup?.visibility = View.VISIBLE
                    blueRunningText?.apply {
                        // A positive redeemableCount is passed as text into Coupon1, e.g. 3
                        // becomes "3". Zero or less picks Coupon2, and a null coupon falls to
                        // Coupon3.
                        coupon?.let {
                            when {
                                0 < it.redeemableCount -> text = context?.resources?.getString(R.string.settingsSubscriptionCoupon1, it.redeemableCount.toString())
                                else -> text = context?.getString(R.string.settingsSubscriptionCoupon2)
                            }
                        }
                        ?: run {
                            text = context?.getString(R.string.settingsSubscriptionCoupon3)
                        }
                    }
                    blueRunningCoupon?.apply {
                        // The empty string is the fallback passed when there is no coupon or no
                        // code, and the result is shown in upper case.
                        text = Helper.selectNotNull(coupon?.coupon, "")?.uppercase()
                    }
                }
                false -> {
                    notRunningGroup?.visibility = View.VISIBLE
                    runningGroup?.visibility = View.GONE
                    greyHeadTextView?.text = box.greyHeadline
                    blueHeadTextView?.text = box.blueHeadline
                    blueSubHeadTextView?.text = box.subHeadline
                    blueThirdTextView?.text = box.thirdLine
                    blueFourthTextView?.text = box.forthLine
                    blueBtnTextView?.text = box.btnText
                    // Set anew on each bind, so a recycled view reports the product of the box it
                    // now shows.
                    blueBtnBg?.setOnClickListener {
                        mListener.onPurchaseClicked(box.product)
                    }
                }
            }

            // Reads the Stoerer from the global config instance, not mConfig. The as? cast yields
            // null when that instance is not an AppConfig, and then no image is loaded.
            val appConfig = AbstractAppConfig.getInstance() as? AppConfig
            val stoerer: Stoerer? = appConfig?.stoerer

            stoererImageView?.also { view ->
                when (hasPurchase()) {
                    true -> {
                        val picasso = Picasso.get()
                        // A blank or missing URL skips loading, which leaves whatever image the
                        // recycled view already shows.
                        stoerer?.activeImageUrl?.takeIf { it.isNotBlank() }?.let {
                            picasso.load(it).noFade().into(view)
                        }
                    }
                    false -> {
                        val picasso = Picasso.get()
                        // The offer state uses imageUrl, while the purchased state above uses
                        // activeImageUrl.
                        stoerer?.imageUrl?.takeIf { it.isNotBlank() }?.let {
                            picasso.load(it).noFade().into(view)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Returned by getItemViewType and switched on in both onCreateViewHolder and
         * onBindViewHolder.
         */
        private const val VIEW_TYPE_UNKNOWN = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_SPECIAL = 2
    }

    /**
     * These purchase callbacks have empty bodies. Only the coupon result and purchase updates
     * change what the adapter shows.
     */
    override fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?) {
    }

    override fun onTrackPurchaseDone(sku: String) {
    }

    override fun onConsumeItemFinished() {
    }

    override fun onConsumeItemFailed(error: String?) {
    }

    override fun onPurchaseAbort() {
    }

    override fun onPurchaseFailed(error: String?) {
    }

    override fun onPurchaseAlreadyOwned() {
    }

    override fun onSkuDetailsUpdated() {
    }

    /**
     * Stores the new coupon, possibly null, and rebinds so the running special row recomputes its
     * texts from it.
     */
    override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {
        this.coupon = coupon
        notifyDataSetChanged()
    }

    override fun onCrossDeviceCouponFailed(error: String?) {
    }

    override fun onQueryPurchasesDone() {
    }

    override fun onPurchasesUpdated() {
        // Rebinds and recomputes the count, so the switch between the full box list and the
        // two-row purchased list takes effect.
        notifyDataSetChanged()
    }
}
