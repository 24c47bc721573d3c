/*
 * Base for RecyclerView adapters that list channel groups. It holds one click listener, which
 * subclasses in this package read from the package-private field to report a clicked group id, and
 * it requires subclasses to mark a selected group.
 */
package de.evlator.klack.model;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractChannelGroupRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    OnChannelGroupClickListener aOnChannelGroupClickListener;

    public void setOnChannelGroupClickListener(final OnChannelGroupClickListener pOnChannelGroupClickListener) {
        aOnChannelGroupClickListener = pOnChannelGroupClickListener;
    }

    @SuppressWarnings("UnusedParameters")
    public abstract void setSelectedChannelGroup(final int pChannelGroupId);

    public interface OnChannelGroupClickListener {
        void onChannelGroupClicked(int channelGroupId);
    }
}
