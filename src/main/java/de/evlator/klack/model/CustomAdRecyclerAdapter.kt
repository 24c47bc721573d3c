/*
 * Shows a list of EatClubRecipe objects as recipe items and sends a tracking event for the recipe
 * that ends up fully in view. setData diffs the new list against the current one and feeds the
 * result to RecyclerView. Each holder binds its recipe into a CustomAdHorizontalListItemView1
 * found under R.id.item, and recycling clears it again. Every RecyclerView the adapter is attached
 * to shares one scroll listener, which reads the first fully visible position back through
 * getItemByPos once scrolling stops.
 */
package de.evlator.klack.model

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.evlator.gong.app.AbstractApplication
import de.evlator.gong.app.AbstractEPGActivity
import de.evlator.klack.ui.CustomAdHorizontalListItemView1
import de.evlator.model.EatClubRecipe
import de.evlator.ui.IRequestSlideListener
import evlator.klack.phone.R

class CustomAdRecyclerAdapter : RecyclerView.Adapter<CustomAdRecyclerAdapter.ViewHolder>() {
    companion object { }

    /**
     * Common base so onViewRecycled can call reset on any holder; the default does nothing.
     */
    abstract class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        open fun reset() { }
    }

    class ViewHolderAd(itemView: View, callback: IRequestSlideListener?) : ViewHolder(itemView) {
        /**
         * Each new row starts with its slide-to-next control shown and wired to
         * requestSlideListener as it was when the holder was created, so changing that property
         * later leaves existing holders untouched; onBindViewHolder hides the control again for
         * the last row.
         */
        init {
            val item = itemView.findViewById<View>(R.id.item)
            if (item is CustomAdHorizontalListItemView1) {
                item.showSlideToNextView = true
                item.onSlideNextListener = callback
                val background: Drawable? = item.getBackground()
                background?.setLevel(1)
            }
        }

        fun update(item: EatClubRecipe) {
            val ad = itemView.findViewById<View>(R.id.item)
            if (ad is CustomAdHorizontalListItemView1) {
                ad.recipe = item
            }
        }

        /**
         * Called from onViewRecycled so a pooled holder stops showing the recipe it had before.
         */
        override fun reset() {
            val ad = itemView.findViewById<View>(R.id.item)
            if (ad is CustomAdHorizontalListItemView1) {
                ad.recipe = null
            }
        }

        /**
         * Example: with 3 items, position 2 passes true and its control is hidden, while positions
         * 0 and 1 keep theirs.
         */
        fun setLastElement(lastElement: Boolean) {
            val ad: View = itemView.findViewById<View>(R.id.item)
            if (ad is CustomAdHorizontalListItemView1) {
                ad.showSlideToNextView = !lastElement
            }
        }
    }

    private val items: MutableList<EatClubRecipe> = ArrayList()
    private val recyclerViews: MutableList<RecyclerView> = ArrayList()

    var requestSlideListener: IRequestSlideListener? = null

    /**
     * A null list counts as empty, so every current row is removed. The copy lets the diff
     * callback compare old and new by index while items stays unchanged until calculateDiff
     * returns.
     */
    fun setData(list: List<EatClubRecipe>?) {
        val tmpItems = ArrayList<EatClubRecipe>()
        list?.let { tmpItems.addAll(it) }
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return items.size
            }

            override fun getNewListSize(): Int {
                return tmpItems.size
            }

            // Both checks use equals, so a recipe that no longer equals its old version shows up
            // as a removal plus an insertion, never as a change.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == tmpItems[newItemPosition]
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return items[oldItemPosition] == tmpItems[newItemPosition]
            }
        })
        // Items are swapped before dispatching so the adapter already reports the new size and
        // contents when RecyclerView reacts to the notifications.
        items.clear()
        items.addAll(tmpItems)
        result.dispatchUpdatesTo(this)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.add(recyclerView)
        recyclerView.addOnScrollListener(onScrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerViews.remove(recyclerView)
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    private val onScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Acts only once motion has settled. The event is sent only if a first fully
                // visible item exists, that recipe returns true from getOverride(), and the view's
                // context is an AbstractEPGActivity; otherwise nothing happens.
                if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                    if (recyclerView.layoutManager is LinearLayoutManager) {
                        val mgr = recyclerView.layoutManager as LinearLayoutManager?
                        val pos = mgr?.findFirstCompletelyVisibleItemPosition() ?: RecyclerView.NO_POSITION
                        if (pos != RecyclerView.NO_POSITION) {
                            val item: EatClubRecipe? = getItemByPos(pos)
                            if (item != null) {
                                val activity = when(recyclerView.context) {
                                    is AbstractEPGActivity -> recyclerView.context as AbstractEPGActivity
                                    else -> null
                                }
                                if (activity != null) {
                                    if (item.getOverride()) {
                                        AbstractApplication.trackEvent(
                                            activity,
                                            "RecipeSlider",
                                            "view",
                                            item.getExternalId().toString(),
                                            1f
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView calls onScrolled with zero deltas when a layout changes the visible
                // range, so that case is handled like a finished scroll and can send the event
                // too.
                if (0 == dx && 0 == dy) {
                    onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE)
                }
            }
        }

    /**
     * viewType is ignored because getItemViewType always returns 0; every row uses the same layout
     * and ViewHolderAd.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.custom_ad_horizontal_list_item_1, parent, false)
        return when(viewType) {
            else -> ViewHolderAd(view, requestSlideListener)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(holder) {
            is ViewHolderAd -> {
                holder.update(items[position])
                holder.setLastElement(position == itemCount-1)
            }
        }
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.reset()
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun getItemByPos(pos : Int): EatClubRecipe? {
        var item : EatClubRecipe? = null
        // Positions at or past the end give null instead of throwing.
        if (items.size > pos) {
            item = items[pos]
        }
        return item
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }
}
