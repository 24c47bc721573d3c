/*
 * Lists the genres from AbstractSession.getGenres() as rows, each showing the genre's clean name
 * and an icon from GenreUtils. Adapter positions index straight into that array, so a position
 * maps to a genre and, on click, to its mId for the listener. The adapter records every
 * RecyclerView it is attached to, so setSelectedGenre can change the selected state of rows
 * already on screen without rebinding them. onBindViewHolder applies the same selection rule to
 * rows bound later.
 */
package de.evlator.klack.model;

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
import de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter;

import java.util.ArrayList;

import evlator.klack.phone.R;

public class GenreAdapter extends GlobalStallUpdateRecyclerAdapter<GenreAdapter.ViewHolder> {
    public interface OnGenreClickListener {
        void onGenreClicked(short genreId);
    }

    /**
     * Holds the optional image and title views; genreId and genreBound record which icon is shown,
     * so a rebind of the same genre skips reloading the drawable.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @Nullable private final ImageView imageView;
        @Nullable private final TextView textView;
        private short genreId;
        private boolean genreBound;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Either view may be absent or of another type in the inflated layout; it is then null
            // and update() skips that half.
            View view = itemView.findViewById(de.gong.base.R.id.item_image);
            imageView = (view instanceof ImageView) ? (ImageView) view : null;

            view = itemView.findViewById(de.gong.base.R.id.item_title);
            textView = (view instanceof TextView) ? (TextView) view : null;
        }

        @SuppressWarnings("RedundantIfStatement")
        void update(@Nullable Genre genre) {
            if (textView != null) {
                String genreName = (genre == null) ? null : genre.getNameClean();
                // A null or empty name clears the text, but only when something is shown; a
                // non-empty name is set only when it differs from the current text.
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

                // A null genre maps to id 0, so unbinding reloads the icon only when another id
                // was shown; a second update(null) does nothing.
                if ((genre == null) && (this.genreId != 0)) {
                    update = true;
                }
                // genreBound separates a real genre with mId 0 from the reset state: after
                // update(null) genreId is 0 and genreBound false, so binding a genre whose mId is
                // 0 still loads its icon.
                if ((genre != null) && (!genreBound || (this.genreId != genre.mId))) {
                    update = true;
                }

                if (update) {
                    this.genreId = (genre == null) ? 0 : genre.mId;
                    imageView.setImageDrawable(GenreUtils.getDrawable(imageView.getContext(), genreId));
                }
                genreBound = (genre != null);
            }
        }
    }

    /**
     * One listener serves all rows; it finds the clicked row's adapter position at click time
     * through its parent RecyclerView, so it never goes stale when rows are recycled or moved.
     */
    private final View.OnClickListener aOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (aOnGenreClickListener != null) {
                int pos = ((RecyclerView) view.getParent()).getChildAdapterPosition(view);
                // A negative position, which RecyclerView returns for a view with no adapter
                // position, is ignored and no listener call is made.
                if (pos >= 0) {
                    aOnGenreClickListener.onGenreClicked(AbstractSession.getGenres()[pos].mId);
                }
            }
        }
    };
    private OnGenreClickListener aOnGenreClickListener;
    /**
     * Starts at 0, so a genre whose mId is 0 is shown as selected until another id is set.
     */
    private short aSelectedGenre = 0;
    /**
     * Kept in step by onAttachedToRecyclerView and onDetachedFromRecyclerView; only
     * setSelectedGenre reads it.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<RecyclerView>();

    public void setOnGenreClickListener(OnGenreClickListener onGenreListener) {
        this.aOnGenreClickListener = onGenreListener;
    }

    /**
     * Does nothing if the id is unchanged; otherwise every child of every attached RecyclerView
     * gets its selected state set directly from the genre at its position, and children without a
     * position are deselected.
     */
    public void setSelectedGenre(short selectedGenre) {
        if (this.aSelectedGenre != selectedGenre) {
            this.aSelectedGenre = selectedGenre;

            Genre[] genres = AbstractSession.getGenres();
            for (RecyclerView recyclerView : aRecyclerViews) {
                for (int i = 0, n = recyclerView.getChildCount(); i < n; i++) {
                    View view = recyclerView.getChildAt(i);

                    int pos = recyclerView.getChildAdapterPosition(view);
                    if (pos >= 0) {
                        view.setSelected(genres[pos].mId == aSelectedGenre);
                    }
                    else {
                        view.setSelected(false);
                    }
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.aRecyclerViews.add(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        this.aRecyclerViews.remove(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dropdownimageitem, parent, false));
        // Set once per holder, since the shared listener looks up the position itself.
        holder.itemView.setOnClickListener(aOnClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Genre genre = AbstractSession.getGenres()[position];
        holder.update(genre);
        // Mirrors the rule in setSelectedGenre for rows bound after a selection change.
        holder.itemView.setSelected(genre.mId == aSelectedGenre);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // update(null) clears the title and resets the icon to the drawable for id 0.
        holder.update(null);
    }

    @Override
    public int getItemCount() {
        return AbstractSession.getGenres().length;
    }
}
