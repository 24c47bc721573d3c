/*
 * Shows the session's streaming channels as clickable text items and marks the one whose id equals
 * selectedChannelId as selected. The list is loaded from AbstractSession when the first
 * RecyclerView attaches, and update reconciles it in place with range notifications instead of a
 * full refresh. Each holder keeps its bound Channel, so clicks and rebinds work from the holder
 * alone. An item decoration, added once per attached RecyclerView, spaces the rows apart.
 */
package de.evlator.klack.model

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.evlator.gong.model.Channel
import de.evlator.gong.model.session.AbstractSession
import de.evlator.widget.TextView
import evlator.klack.phone.R

class StreamChannelListRecyclerAdapter(private val clickListener : StreamChannelListRecyclerAdapter.Companion.IOnStreamChannelClickedListener?): RecyclerView.Adapter<StreamChannelListRecyclerAdapter.Companion.ViewHolder>() {

    companion object {
        interface IOnStreamChannelClickedListener {
            fun onStreamChannelClicked(ch: Channel)
        }

        /**
         * Holds its adapter so it can read clickListener and selectedChannelId at the moment they
         * are needed.
         */
        class ViewHolder constructor(itemView: View, private val adapter: StreamChannelListRecyclerAdapter) : RecyclerView.ViewHolder(itemView) {
            private val textView: TextView?
            private var channel: Channel? = null

            init {
                textView = itemView.findViewById<View?>(de.gong.base.R.id.text) as? TextView
                // The channel is read when the click happens, so a holder that was reset or never
                // bound ignores clicks.
                itemView.setOnClickListener(View.OnClickListener {
                    val ch = channel
                    if (null != ch) {
                        adapter.clickListener?.onStreamChannelClicked(ch)
                    }
                })
            }

            fun update(ch: Channel?) {
                if (null == ch) {
                    reset()
                } else {
                    channel = ch
                    textView?.setText(ch.nameClean)
                    textView?.setSelected(adapter.selectedChannelId == ch.id)
                }
            }

            /**
             * Re-evaluates the selected state against the current selectedChannelId;
             * onViewAttachedToWindow calls it each time the row reappears.
             */
            fun updateSelf() {
                update(channel)
            }

            fun reset() {
                channel = null
                textView?.setText(null as CharSequence?)
                textView?.setSelected(false)
            }
        }

        private class ItemDecoration : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Every item except the first gets a left gap of 20 dp in pixels, which is 40 px
                // at density 2.0. A view without an adapter position yields NO_POSITION and gets
                // no gap.
                val pos = parent.getChildAdapterPosition(view)
                val dens = parent.resources.displayMetrics.density
                val offset = (20f * dens).toInt()
                if (pos > 0) {
                    outRect.left = offset
                }
            }
        }
    }

    /**
     * Setting the same id again does nothing. A new id marks every row changed, so each one
     * rebinds and recomputes its selection. The default 0 selects nothing unless some channel has
     * id 0.
     */
    var selectedChannelId : Int = 0
        set(value) {
            if (value != field) {
                field = value
                notifyItemRangeChanged(0, items.size)
            }
        }

    private val items: MutableList<Channel> = ArrayList()
    private var decoration : ItemDecoration = ItemDecoration()
    private val attachedRecyclerViews = ArrayList<RecyclerView>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_streaming_provider_2, parent, false)
        return ViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.update(getItemByPosition(position))
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.reset()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun getItemByPosition(pos: Int): Channel? {
        var ch: Channel? = null
        if (items.size > pos) {
            ch = items[pos]
        }
        return ch
    }

    /**
     * Linear scan returning the first matching index, or NO_POSITION if no channel has that id.
     */
    fun getItemPositionByChannelId(channelId: Int): Int {
        for (j in items.indices) {
            if (items[j].id == channelId) {
                return j
            }
        }
        return RecyclerView.NO_POSITION
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The contains check keeps the decoration from being added twice to one RecyclerView.
        // Channels load only when the count reaches one, which includes a new attach after all
        // were detached.
        if (!attachedRecyclerViews.contains(recyclerView)) {
            attachedRecyclerViews.add(recyclerView)
            recyclerView.addItemDecoration(decoration)
        }
        if (attachedRecyclerViews.size == 1) {
            triggerUpdate()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        attachedRecyclerViews.remove(recyclerView)
        recyclerView.removeItemDecoration(decoration)
        val size: Int = attachedRecyclerViews.size
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        holder.updateSelf()
    }

    private fun triggerUpdate() {
        val streamingChannels = AbstractSession.getStreamingChannels()
        update(streamingChannels)
    }

    private fun update(channels: Array<Channel>) {
        val currentSize = items.size
        // An empty array clears all rows at once; nothing is reported if the list was already
        // empty.
        if (0 == channels.size) {
            if (currentSize > 0) {
                items.clear()
                notifyItemRangeRemoved(0, currentSize)
            }
        } else {
            val tmpItems = ArrayList<Channel>()
            tmpItems.addAll(channels.toList())
            val newSize = tmpItems.size
            // Example: going from 5 items to 3 channels removes indices 4 and 3 and then calls
            // notifyItemRangeRemoved(3, 2). Going from 2 to 4 appends channels 2 and 3 and then
            // calls notifyItemRangeInserted(2, 2).
            if (currentSize != newSize) {
                if (currentSize > newSize) {
                    while (items.size > newSize) {
                        items.removeAt(items.size - 1)
                    }
                    notifyItemRangeRemoved(newSize, currentSize - newSize)
                } else {
                    for (i in currentSize..<newSize) {
                        items.add(i, tmpItems[i])
                    }
                    notifyItemRangeInserted(currentSize, newSize - currentSize)
                }
            }
            // Only the first min(old, new) positions can hold stale channels, because appended
            // positions were just taken from the new array. In the 5-to-3 case, positions 0 to 2
            // are compared, and each one that differs is replaced and reported as changed.
            val visibleSize = Math.min(currentSize, newSize)
            for (i in 0..<visibleSize) {
                if (items[i] != tmpItems[i]) {
                    items.removeAt(i)
                    items.add(i, tmpItems[i])
                    notifyItemChanged(i)
                }
            }
        }
    }
}
