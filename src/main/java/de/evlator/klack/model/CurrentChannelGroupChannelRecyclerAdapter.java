/*
 * Shows the channels of one current channel group of the session as rows with a logo image and a
 * name. The group id comes from update() and the channel ids from AbstractSession via
 * getChannelIds(); each row's position indexes that array, both for binding and for clicks. The
 * adapter tracks every RecyclerView it is attached to. The first one attached registers a session
 * observer, and the last one detached removes it and drops the session, which leaves the list
 * empty. Each row loads its image through an ImageTarget that the holder owns, and callers can
 * load or unload the images of all visible rows.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter;
import de.evlator.util.Helper;

import java.util.ArrayList;

import evlator.klack.phone.R;

/**
 * This adapter features the channel bitmaps of the session's current channel group.
 */
public class CurrentChannelGroupChannelRecyclerAdapter
        extends GlobalStallUpdateRecyclerAdapter<CurrentChannelGroupChannelRecyclerAdapter.ViewHolder> {
    /**
     * 0 until update() sets a group; getChannelIds resolves it through the session on every call.
     */
    private int aCurrentChannelGroupId = 0;
    /**
     * Attached RecyclerViews. They drive observer registration, scrolling to the top and the image
     * load and unload loops.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
    private AbstractSession aSession;
    private DataSetObserver aDataSetObserver;

    private OnChannelClickListener aOnChannelClickListener;
    private View.OnClickListener aOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps the clicked row back to a channel id. With channels {5, 9, 12}, a click on
            // position 1 reports 9. Negative positions, such as a row being removed, are ignored.
            if (aOnChannelClickListener != null) {
                final ViewParent vp = view.getParent();
                if (vp instanceof RecyclerView) {
                    int pos = ((RecyclerView) vp).getChildAdapterPosition(view);
                    if (pos >= 0) {
                        aOnChannelClickListener.onChannelClicked(getChannelIds()[pos]);
                    }
                }
            }
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder vh = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_item, parent, false));

        // One shared listener serves all rows and finds the position through the view's parent
        // instead of storing it in the holder.
        vh.itemView.setOnClickListener(aOnClickListener);

        return vh;
    }

    void setOnChannelClickListener(final OnChannelClickListener pOnChannelClickListener) {
        aOnChannelClickListener = pOnChannelClickListener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder pHolder, final int pPosition) {
        // A channel that AbstractSession cannot resolve binds as null, which clears the row.
        pHolder.update(AbstractSession.getChannelById(getChannelIds()[pPosition]));
    }

    @Override
    public void onViewRecycled(final ViewHolder pHolder) {
        // Clears the text and releases the image target of a row that leaves the screen.
        pHolder.update(null);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // setup observer to respond to session update here.
        if (aRecyclerViews.isEmpty()) {
            // Only the first attached view registers, and the same observer object is reused
            // across attach cycles. A change of the session's groups or group mode scrolls all
            // views to the top and rebinds.
            aSession = AbstractSession.getInstance();

            if (aDataSetObserver == null) {
                aDataSetObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        issueScrollToTop();
                        notifyDataSetChanged();
                    }
                };
            }

            aSession.aCurrentChannelGroupsModeObservable.registerObserver(aDataSetObserver);
            aSession.aCurrentChannelGroupsObservable.registerObserver(aDataSetObserver);
        }

        aRecyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // unregister observer to respond to session update here.
        aRecyclerViews.remove(recyclerView);
        // When the last view detaches, both registrations are undone and the session is dropped.
        // getChannelIds then yields an empty array, so the item count becomes 0.
        if (aRecyclerViews.isEmpty() && (aSession != null)) {
            aSession.aCurrentChannelGroupsObservable.unregisterObserver(aDataSetObserver);
            aSession.aCurrentChannelGroupsModeObservable.unregisterObserver(aDataSetObserver);
            aSession = null;
        }
    }

    public void update(final int pChannelGroupId) {
        // Setting the same group again does nothing. A new group scrolls every attached grid to
        // the top before the rebind.
        if (aCurrentChannelGroupId != pChannelGroupId) {
            aCurrentChannelGroupId = pChannelGroupId;
            issueScrollToTop();

            notifyDataSetChanged();
        }
    }

    private void issueScrollToTop() {
        for (final RecyclerView rv : aRecyclerViews) {
            final RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();

            // Only grid layouts are scrolled; other layout managers keep their position.
            if ((layoutManager != null) && (layoutManager instanceof GridLayoutManager)) {
                //noinspection ConstantConditions
                ((GridLayoutManager) layoutManager).scrollToPositionWithOffset(0, 0);
            }
        }
    }

    @Override
    public int getItemCount() {
        return getChannelIds().length;
    }

    /**
     * Read on every call, so the count and the bindings follow the session's current state. Empty
     * while detached or when the group id is unknown.
     */
    private int[] getChannelIds() {
        final AbstractSession session = aSession;

        if (session != null) {
            final ChannelGroup cg = session.getCurrentChannelGroup(aCurrentChannelGroupId);
            return cg != null ? cg.getChannels() : Helper.EMPTY_INT_ARRAY;
        }

        return Helper.EMPTY_INT_ARRAY;
    }

    /**
     * Only visible rows are covered, and each loads an image only if it has none yet.
     */
    void loadImages() {
        for (final RecyclerView rv : aRecyclerViews) {
            for (int i = rv.getChildCount() - 1; i >= 0; --i) {
                //noinspection WrongConstant
                ((ViewHolder) rv.getChildViewHolder(rv.getChildAt(i))).loadImage();
            }
        }
    }

    /**
     * Revokes the images of all visible rows; loadImages brings them back.
     */
    void unloadImages() {
        for (final RecyclerView rv : aRecyclerViews) {
            for (int i = rv.getChildCount() - 1; i >= 0; --i) {
                //noinspection WrongConstant
                ((ViewHolder) rv.getChildViewHolder(rv.getChildAt(i))).unloadImage();
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;

        /**
         * 0 means no channel, and loadImage does nothing in that case.
         */
        private int channelId = 0;
        private ImageTarget imageTarget;

        ViewHolder(final View itemView) {
            super(itemView);

            {
                final View view = itemView.findViewById(de.gong.base.R.id.item_image);
                // Both views are optional. If the layout lacks one or uses another type, the field
                // is null and the matching part of update() is skipped.
                imageView = view instanceof ImageView ? (ImageView) view : null;
            }

            {
                final View view = itemView.findViewById(de.gong.base.R.id.item_title);
                textView = view instanceof TextView ? (TextView) view : null;
            }
        }

        private void update(final Channel channel) {
            if (textView != null) {
                final String text =
                        channel != null
                                ? channel.getNameClean()
                                : null;

                // setText is only called when the shown text differs, so an empty name clears the
                // view once.
                if (TextUtils.isEmpty(text)) {
                    if (!TextUtils.isEmpty(textView.getText())) {
                        textView.setText(null);
                    }
                } else if (!TextUtils.equals(text, textView.getText())) {
                    textView.setText(text);
                }
            }

            if (imageView != null) {
                channelId = channel != null ? channel.getId() : 0;

                // The image is reloaded only when the channel changes; rebinding the same channel
                // keeps the current target.
                if ((imageTarget == null) || (imageTarget.channelId != channelId)) {
                    unloadImage();
                    loadImage();
                }
            }
        }

        @SuppressWarnings("WeakerAccess")
        void loadImage() {
            // At most one target per holder, and only with a channel id and an image view.
            if ((imageTarget == null) && (channelId != 0) && (imageView != null)) {
                imageTarget = new ImageTarget(imageView.getContext(), channelId);
                imageTarget.trigger();
            }
        }

        @SuppressWarnings("WeakerAccess")
        void unloadImage() {
            if (imageTarget != null) {
                // The target is revoked before the field is cleared, while it still counts as
                // current.
                imageTarget.revoke();
                imageTarget = null;
            }
        }

        private class ImageTarget extends AbstractImageTarget {
            ImageTarget(final Context pContext, final int pChannelId) {
                super(pContext, null, null, pChannelId, 0, null);
            }

            @Override
            protected void onChannelBitmap(final Bitmap pBitmap, final boolean loading) {
                // A target that has been replaced revokes itself instead of drawing into a row
                // that now shows another channel.
                if (imageTarget == this) {
                    imageView.setImageBitmap(pBitmap);
                } else {
                    revoke();
                }
            }

            @Override
            protected void onRevokeBitmap() {
                // Clears the image only while this target is still the holder's current one.
                if (imageTarget == this) {
                    imageView.setImageDrawable(null);
                }
            }
        }
    }
}
