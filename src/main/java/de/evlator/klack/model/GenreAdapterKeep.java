/*
 * Lists the session genres like GenreAdapter, but loads two local images per genre: variant 0 as
 * the normal image and variant 1 as the alternative. Each variant is fetched by its own
 * AbstractImageTarget, whose callbacks store a bitmap in the holder. updateDrawable then builds
 * the shown drawable from whichever bitmaps are present. Each callback first checks that its
 * target is still the holder's current one, so a result for a genre the row no longer shows is
 * dropped. The adapter handles no clicks and sets no selection itself.
 */
package de.evlator.klack.model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.util.Helper;

import evlator.klack.phone.R;

public class GenreAdapterKeep extends RecyclerView.Adapter<GenreAdapterKeep.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        @Nullable private final ImageView imageView;
        @Nullable private final TextView textView;
        /**
         * The current loaders and their last delivered bitmaps; a bitmap is non-null only while
         * its target is the current one.
         */
        @Nullable private AbstractImageTarget normalTarget;
        @Nullable private AbstractImageTarget altTarget;
        @Nullable private Bitmap normalBitmap;
        @Nullable private Bitmap altBitmap;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            View view = itemView.findViewById(de.gong.base.R.id.item_image);
            imageView = (view instanceof ImageView) ? (ImageView) view : null;

            view = itemView.findViewById(de.gong.base.R.id.item_title);
            textView = (view instanceof TextView) ? (TextView) view : null;
        }

        void update(@Nullable Genre genre) {
            if (textView != null) {
                String genreName = (genre == null) ? null : genre.getNameClean();
                if (TextUtils.isEmpty(genreName)) {
                    if (!TextUtils.isEmpty(textView.getText())) {
                        textView.setText(null);
                    }
                }
                else if (!TextUtils.equals(genreName, textView.getText())) {
                    textView.setText(genreName);
                }
            }

            if (imageView != null) {
                boolean update = false;
                String imagePath;

                // A null genre or an empty path means this variant has no image.
                imagePath = (genre == null) ? null : genre.getLocalImagePath(imageView.getContext(), 0, false);
                if (TextUtils.isEmpty(imagePath)) {
                    // An existing target is revoked and update is flagged so the image is redrawn
                    // without it; the bitmap is dropped either way.
                    if (normalTarget != null) {
                        normalTarget.revoke();
                        normalTarget = null;
                        update = true;
                    }

                    normalBitmap = null;
                }
                else if ((normalTarget == null) || !TextUtils.equals(imagePath, normalTarget.imageUrl)) {
                    if (normalTarget != null) {
                        normalTarget.revoke();
                        update = true;
                    }

                    normalBitmap = null;
                    // normalTarget is assigned before trigger(), so a callback made during
                    // trigger() already passes the identity check.
                    normalTarget = new AbstractImageTarget(imageView.getContext(), imagePath, null, (short) 0, 0, null) {
                        @Override
                        protected void onImageBitmap(@NonNull Bitmap bitmap, boolean fromNetwork) {
                            // A superseded target revokes itself instead of storing its bitmap, so
                            // a late image for an earlier genre cannot replace the current one.
                            if (normalTarget == this) {
                                normalBitmap = bitmap;
                                updateDrawable();
                            }
                            else {
                                revoke();
                            }
                        }

                        @Override
                        protected void onRevokeBitmap() {
                            // Only the current target's revocation clears the bitmap; revoking an
                            // old target changes nothing here.
                            if (normalTarget == this) {
                                normalBitmap = null;
                                updateDrawable();
                            }
                        }
                    };
                    normalTarget.trigger();
                }

                // Same steps as above for variant 1, which feeds altBitmap.
                imagePath = (genre == null) ? null : genre.getLocalImagePath(imageView.getContext(), 1, false);
                if (TextUtils.isEmpty(imagePath)) {
                    if (altTarget != null) {
                        altTarget.revoke();
                        altTarget = null;
                        update = true;
                    }

                    altBitmap = null;
                }
                else if ((altTarget == null) || !TextUtils.equals(imagePath, altTarget.imageUrl)) {
                    if (altTarget != null) {
                        altTarget.revoke();
                        update = true;
                    }

                    altBitmap = null;
                    altTarget = new AbstractImageTarget(imageView.getContext(), imagePath, null, (short) 0, 0, null) {
                        @Override
                        protected void onImageBitmap(@NonNull Bitmap bitmap, boolean fromNetwork) {
                            if (altTarget == this) {
                                altBitmap = bitmap;
                                updateDrawable();
                            }
                            else {
                                revoke();
                            }
                        }

                        @Override
                        protected void onRevokeBitmap() {
                            if (altTarget == this) {
                                altBitmap = null;
                                updateDrawable();
                            }
                        }
                    };
                    altTarget.trigger();
                }

                // Redraws only when a target was removed or replaced; fresh loads redraw
                // themselves from onImageBitmap.
                if (update) {
                    updateDrawable();
                }
            }
        }

        /**
         * With both bitmaps, the alternative is shown while the image view is selected or pressed
         * and the normal image otherwise; the empty state set is added last because a
         * StateListDrawable uses the first entry that matches. With one bitmap that one is shown
         * in every state, and with none the image is cleared.
         */
        private void updateDrawable() {
            if (imageView == null) {
                return;
            }

            Drawable drawable = null;
            if ((normalBitmap != null) && (altBitmap != null)) {
                drawable = new StateListDrawable();
                ((StateListDrawable) drawable).addState(new int[] { android.R.attr.state_selected }, new BitmapDrawable(imageView.getResources(), altBitmap));
                ((StateListDrawable) drawable).addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(imageView.getResources(), altBitmap));
                ((StateListDrawable) drawable).addState(Helper.EMPTY_INT_ARRAY, new BitmapDrawable(imageView.getResources(), normalBitmap));
            }
            else if (normalBitmap != null) {
                drawable = new BitmapDrawable(imageView.getResources(), normalBitmap);
            }
            else if (altBitmap != null) {
                drawable = new BitmapDrawable(imageView.getResources(), altBitmap);
            }

            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dropdownimageitem, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // No selected state is set here, so the alternative image appears only when the view is
        // pressed or selected.
        holder.update(AbstractSession.getGenres()[position]);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        holder.normalBitmap = null;
        holder.altBitmap = null;
        // update(null) revokes both targets and, if one existed, redraws with no image, so a
        // recycled row keeps no loader.
        holder.update(null);
    }

    @Override
    public int getItemCount() {
        return AbstractSession.getGenres().length;
    }
}
