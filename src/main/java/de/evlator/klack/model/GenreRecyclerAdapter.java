/*
 * Shows a selectable list of genres, each row with an icon and a title. Row 0 is an "all" entry
 * with genre id 0, and row n shows AbstractSession.getGenres()[n-1]. A click reports the row's
 * genre id to one listener, and setSelectedGenre marks the row whose id matches. The adapter keeps
 * every RecyclerView it is attached to, so a selection change reaches their visible rows at once,
 * while onBindViewHolder applies it to rows bound later.
 */
package de.evlator.klack.model;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.GlobalStallUpdateRecyclerAdapter;

import java.util.ArrayList;

import evlator.klack.phone.R;

public class GenreRecyclerAdapter extends GlobalStallUpdateRecyclerAdapter<GenreRecyclerAdapter.ViewHolder> {
        
    private OnGenreClickListener aOnGenreClickListener;
    private final View.OnClickListener aOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View pView) {
            
            if (aOnGenreClickListener == null) return;

            // The row's position comes from its parent RecyclerView. NO_POSITION (-1) matches
            // neither branch, so such clicks are ignored.
            int genrePos = ((RecyclerView) pView.getParent()).getChildAdapterPosition(pView);
            if (genrePos > 0) {
                // Row 2 maps to getGenres()[1], because row 0 is the all-genres entry.
                aOnGenreClickListener.onGenreClicked(AbstractSession.getGenres()[genrePos - 1].mId);
            }
            else if (genrePos == 0) {
                aOnGenreClickListener.onGenreClicked(0);
            }
        }
    };

    /**
     * Stays -1 until a genre is chosen, and is compared against each row's genre id.
     */
    private int aSelectedGenre = -1;
    /**
     * Every RecyclerView that currently uses this adapter, kept in step by
     * onAttached/onDetachedFromRecyclerView so selection updates reach all of them.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();

    public void setOnGenreClickListener(OnGenreClickListener pListener) {

        aOnGenreClickListener = pListener;
    }

    public void setSelectedGenre(int pGenre) {
        
        if (aSelectedGenre != pGenre) {
            aSelectedGenre = pGenre;
            for (RecyclerView recycler : aRecyclerViews) {
                // Only the children laid out right now are touched; rows bound later take the
                // selection from onBindViewHolder.
                int count = recycler.getChildCount();
                for (int i = 0; i < count; i++) {
                    ViewHolder viewHolder = (ViewHolder) recycler.getChildViewHolder(recycler.getChildAt(i));
                    if (viewHolder != null)
                        viewHolder.itemView.setSelected(viewHolder.genreId == aSelectedGenre);
                }
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView pView) {

        super.onAttachedToRecyclerView(pView);
        aRecyclerViews.add(pView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView pView) {

        super.onDetachedFromRecyclerView(pView);
        aRecyclerViews.remove(pView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {

        ViewHolder holder = new ViewHolder(LayoutInflater.from(pParent.getContext()).inflate(R.layout.dropdownimageitem, pParent, false));
        holder.itemView.setOnClickListener(aOnClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pPosition) {

        String title;
        int genreId;

        if (pPosition == 0) {
            genreId = 0;
            title = "Alle";
        }
        else {
            // Position 3 reads getGenres()[2]. A null entry yields id -1 and no title, which
            // leaves the row blank.
            Genre genre = AbstractSession.getGenres()[pPosition - 1];
            if (genre == null) {
                genreId = -1;
                title = null;
            } else {
                genreId = genre.mId;
                title = genre.getNameClean();
            }
        }

        holder.update(genreId, title);
        holder.itemView.setSelected(genreId == aSelectedGenre);
    }

    @Override
    public void onViewRecycled(ViewHolder pViewHolder) {

        // Resetting to -1 clears the title and image. It also makes the next update with a real id
        // reload the icon, because update only reloads it when the id changes.
        pViewHolder.update(-1, null);
    }

    @Override
    public int getItemCount() {

        return AbstractSession.getGenres().length + 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Id whose icon is shown now, with -1 meaning none, so update can skip reloading the same
         * icon.
         */
        private int genreId = -1;
        private final ImageView imageView;
        private final TextView textView;

        ViewHolder(View pView) {

            super(pView);

            View image = pView.findViewById(de.gong.base.R.id.item_image);
            // Both views are optional; update skips whichever one the layout lacks.
            imageView = image instanceof ImageView ? (ImageView) image : null;

            View title = pView.findViewById(de.gong.base.R.id.item_title);
            textView = title instanceof TextView ? (TextView) title : null;
        }

        void update(int pGenreId, String pTitle) {

            if (textView != null) {
                if (TextUtils.isEmpty(pTitle)) {
                    // Text is written only when it differs, which avoids redundant setText calls
                    // on rebinding.
                    if (!TextUtils.isEmpty(textView.getText())) {
                        textView.setText(null);
                    }
                } else if (!TextUtils.equals(pTitle, textView.getText())) {
                    textView.setText(pTitle);
                }
            }

            if (imageView != null && genreId != pGenreId) {
                genreId = pGenreId;
                // An id without an icon gets null from GenreUtils, which clears the image.
                imageView.setImageDrawable(GenreUtils.getDrawable(imageView.getContext(), pGenreId));
            }
        }
    }
    
    public interface OnGenreClickListener {
        
        void onGenreClicked(int pGenre);
    }
}
