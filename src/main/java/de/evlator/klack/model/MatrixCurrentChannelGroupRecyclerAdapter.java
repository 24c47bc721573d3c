/*
 * Lists the session's current channel groups, minus streaming ones, behind a leading "Maximieren"
 * row with a fullscreen icon. A click on row 0 calls the maximize listener, and a click on row n
 * passes the id of aItems[n-1] to the base class's channel group listener. aItems is built lazily
 * in getItemCount and reset to null, followed by notifyDataSetChanged, whenever the session's
 * channel group observable fires. The observer is registered when the first RecyclerView attaches
 * and unregistered, with all state dropped, when the last one detaches.
 */
package de.evlator.klack.model;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

import java.util.ArrayList;

import evlator.klack.phone.R;

public class MatrixCurrentChannelGroupRecyclerAdapter extends AbstractChannelGroupRecyclerAdapter<MatrixCurrentChannelGroupRecyclerAdapter.ViewHolder> {
        
    /**
     * Id of the highlighted group; row 0 is never selected.
     */
    private int aSelectedChannelGroupId = 0;

    private OnMaximizeClickListener aOnMaximizeClickListener;

    @Override
    public void setSelectedChannelGroup(int pChannelGroup) {
        
        if (aSelectedChannelGroupId != pChannelGroup) {
            aSelectedChannelGroupId = pChannelGroup;
            // Both fields are null while no RecyclerView is attached, and then no rows are on
            // screen to update.
            if (aRecyclerViews != null && aItems != null) {
                for (RecyclerView recycler : aRecyclerViews) {
                    // Only visible rows are updated here; the others get their state in
                    // onBindViewHolder or onViewAttachedToWindow.
                    for (int i = recycler.getChildCount() - 1; i >= 0; i--) {
                        ViewHolder holder = (ViewHolder) recycler.getChildViewHolder(recycler.getChildAt(i));
                        if (holder != null) {
                            int pos = holder.getAdapterPosition();
                            // Row 0 and positions outside the item list, including NO_POSITION
                            // (-1), are never selected.
                            if (pos < 1 || pos > aItems.length) {
                                holder.itemView.setSelected(false);
                            }
                            else holder.itemView.setSelected(aItems[pos - 1].getId() == pChannelGroup);
                        }
                    }
                }
            }
        }
    }

    public void setOnMaximizeClickListener(OnMaximizeClickListener pListener) {

        aOnMaximizeClickListener = pListener;
    }

    private ArrayList<RecyclerView> aRecyclerViews;
    private DataSetObserver aObserver;

    @Override
    public void onAttachedToRecyclerView(RecyclerView pRecyclerView) {

        super.onAttachedToRecyclerView(pRecyclerView);

        if (aRecyclerViews == null) {
            aRecyclerViews = new ArrayList<>(1);
        }

        // A single observer serves all attached RecyclerViews, so it is created only for the first
        // one.
        if (aRecyclerViews.isEmpty()) {
            aObserver = new DataSetObserver() {

                @Override
                public void onChanged() {

                    // Clearing the cache makes the next getItemCount rebuild it from the session.
                    aItems = null;
                    notifyDataSetChanged();
                }
            };
            AbstractSession.getInstance().
                aCurrentChannelGroupsObservable.registerObserver(aObserver);
        }

        aRecyclerViews.add(pRecyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView pRecyclerView) {

        super.onDetachedFromRecyclerView(pRecyclerView);

        aRecyclerViews.remove(pRecyclerView);

        // With the last RecyclerView gone, the observer is unregistered and all state reset, so
        // the next attach starts with a fresh observer and list.
        if (aRecyclerViews.isEmpty()) {
            AbstractSession.getInstance().
                aCurrentChannelGroupsObservable.unregisterObserver(aObserver);

            aObserver = null;
            aItems = null;
            aRecyclerViews = null;
        }
    }

    private ChannelGroup[] aItems;

    @Override
    public int getItemCount() {

        // The list is rebuilt only after the cache has been cleared.
        if (aItems == null) {

            ChannelGroup[] items = AbstractSession.getInstance().getCurrentAllChannelGroups();
            int count = items.length;

            // remove streaming channel groups from list
            for (int i = 0; i < count; i++) {
                // Streaming groups are removed by shifting the rest left in place. For [A, S, B]:
                // at i=1 S is found, the array is cloned and B moves to index 1. Then i steps back
                // and count becomes 2, so B is checked next, and the tail is trimmed to [A, B].
                if (items[i].isStreaming) {
                    // copy the session's array before the first change
                    if (items.length == count) {
                        items = items.clone();
                    }
                    if ((i + 1) < count) {
                        System.arraycopy(items, i + 1, items, i, count - i - 1);
                    }
                    // Checks the same index again, since it now holds the shifted element.
                    i--;
                    count--;
                }
            }

            // When every group was removed, the shared empty array is used instead of a new one.
            // With no streaming groups, the session's array is used as it is.
            if (count == 0) {
                items = ChannelGroup.EMPTY;
            }
            else if (count != items.length) {
                ChannelGroup[] tmp = new ChannelGroup[count];
                System.arraycopy(items, 0, tmp, 0, count);
                items = tmp;
            }

            aItems = items;
        }

        return aItems.length + 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {

        ViewHolder holder = new ViewHolder(LayoutInflater.from(pParent.getContext()).inflate(R.layout.dropdownitem, pParent, false));
        holder.itemView.setOnClickListener(view -> {

            // Clicks are ignored while the cache is cleared.
            if (aItems == null) return;

            int position = holder.getAdapterPosition();

            if (position == RecyclerView.NO_POSITION) return;

            if (position == 0) {
                if (aOnMaximizeClickListener != null) {
                    aOnMaximizeClickListener.onMaximizeClicked();
                }
            }
            else if (--position < aItems.length) {
                if (aOnChannelGroupClickListener != null) {
                    aOnChannelGroupClickListener.onChannelGroupClicked(aItems[position].getId());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder pViewHolder, int pPosition) {

        if (pViewHolder.textView != null) {

            int icon;
            String name;
            if (pPosition == 0) {
                icon = 1;
                name = "Maximieren";
            }
            else {
                icon = 0;
                // Expects aItems to have been filled by an earlier getItemCount call.
                name = aItems[pPosition - 1].getNameClean();
            }

            if (TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(pViewHolder.textView.getText())) {
                    pViewHolder.textView.setText(null);
                }
            } else if (!TextUtils.equals(name, pViewHolder.textView.getText())) {
                pViewHolder.textView.setText(name);
            }
            
            // getCompoundDrawables()[2] is the right drawable. The icon changes only when its
            // state is wrong, meaning row 0 without the icon or another row still carrying it from
            // reuse.
            if ((pViewHolder.textView.getCompoundDrawables()[2] == null) == (icon == 1)) {
                pViewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon == 1 ? R.drawable.fullscreen_normal : 0, 0);
            }
        }

        if (pPosition == 0) {
            pViewHolder.itemView.setSelected(false);
        }
        else if (pPosition <= aItems.length) {
            pViewHolder.itemView.setSelected(aItems[pPosition - 1].getId() == aSelectedChannelGroupId);
        }
        else {
            pViewHolder.itemView.setSelected(false);
        }
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Views reused from RecyclerView's cache can come back without onBindViewHolder, so the
        // selection, which may have changed while they were off-screen, is applied again here.
        int position = holder.getAdapterPosition();
        if (position <= 0 || aItems == null || position > aItems.length) {
            holder.itemView.setSelected(false);
        } else {
            holder.itemView.setSelected(aItems[position - 1].getId() == aSelectedChannelGroupId);
        }
    }

    public interface OnMaximizeClickListener {
        
        void onMaximizeClicked();
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        ViewHolder(final View pView) {

            super(pView);

            View titleView = pView.findViewById(de.gong.base.R.id.item_title);
            // Rows without a TextView keep their text and icon untouched, and only their selection
            // is applied.
            textView = titleView instanceof TextView ? (TextView) titleView : null;
        }
    }
}
