/*
 * Adapter for a genre listing that mixes single-broadcast rows with ad rows, stripes row
 * backgrounds by position and owns a separator decoration across attach cycles. Ad targeting
 * keywords follow the selected genre. getAdsExtraData rebuilds them whenever aGenreId differs from
 * the last value it saw, and onChanged calls it after each data change so the keywords keep step
 * with the listing. With no genre selected (-1), it returns null instead of targeting data.
 */
package de.evlator.klack.model.listing;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.ads.AdsExtraData;
import de.evlator.epg.model.listing.AbstractBroadcastGenreRecyclerAdapter;
import de.evlator.gong.model.Genre;
import de.evlator.klack.model.session.Session;
import de.evlator.util.AdHelper;

import java.util.ArrayList;

import evlator.klack.phone.R;

public class GenreRecyclerAdapter extends AbstractBroadcastGenreRecyclerAdapter {

    private SeparatorItemDecoration aDecoration;
    /**
     * Genre id the current keywords were built for; it starts at -1, the same value that means no
     * genre.
     */
    private int aTmpGenreId = -1;
    private AdsExtraData aAdsExtraData;

    @Override
    protected AdsExtraData getAdsExtraData() {
        // Work is done only on the first call or when the genre has changed since the last call;
        // otherwise the cached object is returned.
        if (aAdsExtraData == null || aTmpGenreId != aGenreId) {
            aTmpGenreId = aGenreId;
            if (aTmpGenreId == -1) {
                if (aAdsExtraData != null) {
                    // Existing data keeps its object but loses its keywords, while the caller gets
                    // null.
                    aAdsExtraData.updateKeywords(null);
                }
                return null;
            } else {
                final ArrayList<String> keywords = new ArrayList<>();
                keywords.add("page");
                keywords.add("program");

                final Genre genre = Session.getGenreById(aGenreId);
                if (genre != null) {
                    final String genreName = genre.getNameClean();
                    if (genreName != null) {
                        final String genreNameLower = genreName.toLowerCase();
                        // Example: the name "Spielfilme am Abend" gives "filme", and "Krimi Serie"
                        // gives "krimi_serie". The value is appended after "page" and "program" as
                        // the pair "category", value.
                        final String genreValue = genreNameLower.contains("spielfilme") ? "filme" : genreNameLower.replace(' ', '_');
                        keywords.add("category");
                        keywords.add(genreValue);
                    }
                }

                // The object is created once; later genre changes only replace its keywords, so
                // the same instance keeps being returned.
                if (aAdsExtraData == null) {
                    final AdsExtraData.Companion.Settings settings = AdHelper.getAdsExtraDataSettings();
                    settings.setKeywordsDefault(keywords);
                    settings.setPageIdentifier(getClass().getSimpleName());
                    settings.setViewType(getAdViewFlags());

                    aAdsExtraData = new AdsExtraData(settings);
                } else {
                    aAdsExtraData.updateKeywords(keywords);
                }
            }
        }

        return aAdsExtraData;
    }

    @Override
    protected int scrollPositionOffset(final int position) {
        // There is no decoration before the first attach or after the last detach, so the offset
        // is 0 then.
        return aDecoration == null ? 0 : aDecoration.scrollPositionOffset(this, position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (aDecoration == null) {
            aDecoration = new SeparatorItemDecoration(recyclerView.getContext(), true, false);
        }
        recyclerView.addItemDecoration(aDecoration);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(aDecoration);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    protected void onDetachedFromRecyclerViewLast(@NonNull final RecyclerView recyclerView) {
        aDecoration = null;
        super.onDetachedFromRecyclerViewLast(recyclerView);
    }

    @NonNull
    @Override
    public AbstractViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType == 0) {
            final SingleBroadcastViewHolder vh = new SingleBroadcastViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bc_list_row_single, parent, false));
            vh.setAfterItemEnabled(false);

            return vh;
        } else if (viewType >= 1) {
            final AdViewHolder vh = createAdViewHolder(parent);
            vh.itemView.setBackgroundResource(evlator.klack.base.R.drawable.bc_list_row);

            return vh;
        }
        // Negative view types have no holder and fail here, which keeps the @NonNull contract.
        throw new IllegalStateException("Missing Implementation");
    }

    @Override
    public void onBindViewHolder(final @NonNull AbstractViewHolder holder, final int position) {
        final Drawable background = holder.itemView.getBackground();
        if (background != null) {
            background.setLevel(isEvenPosition(position) ? 0 : 1);
        }

        super.onBindViewHolder(holder, position);
    }

    @Override
    protected void onChanged() {
        super.onChanged();
        // The return value is dropped; the call refreshes the keywords for a genre that may have
        // changed along with the data.
        getAdsExtraData();
    }

    @Override
    protected int getAdViewFlags() {
        return 131073;
    }
}
