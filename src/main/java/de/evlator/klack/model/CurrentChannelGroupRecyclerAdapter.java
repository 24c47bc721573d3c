/*
 * Shows the session's current channel groups as selectable rows in one or more RecyclerViews and
 * reports a tap as the group's id. getItemCount loads the items from the session and caches them.
 * When the session's current-channel-groups observable fires, the cache is dropped and every row
 * is rebound. The observer is registered when the first RecyclerView attaches and unregistered
 * when the last one detaches. The attached views are kept so that setSelectedChannelGroup can
 * update the selected state of visible rows directly, matching by group id rather than by
 * position.
 */
package de.evlator.klack.model;

import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.session.AbstractSession;

import java.util.ArrayList;

import evlator.klack.phone.R;

/**
 * {@link RecyclerView}-Adapter für die aktuellen Bouquets.
 */
public class CurrentChannelGroupRecyclerAdapter extends AbstractChannelGroupRecyclerAdapter<CurrentChannelGroupRecyclerAdapter.ViewHolder>
{

    // Eigenschaften
    private ChannelGroup[] aItems;
    /**
     * Compared against each item's getId() to decide which row is selected; it starts at 0 until a
     * group is set.
     */
    private int aSelectedChannelGroupId = 0;

    /**
     * Exists only while at least one RecyclerView is attached; the same instance is shared by all
     * of them.
     */
    private DataSetObserver aObserver;
    /**
     * Attached RecyclerViews; the list is created on the first attach and set back to null on the
     * last detach.
     */
    private ArrayList<RecyclerView> aRecyclerViews;

    /** {@inheritDoc} */
    @Override
    public void setSelectedChannelGroup (int iSelectedChannelGroupId)
    {
        // Gibt es eine Änderung?
        if (aSelectedChannelGroupId != iSelectedChannelGroupId)
        {
            // Neue Auswahl
            aSelectedChannelGroupId = iSelectedChannelGroupId;
        }
        else
        {
            // Keine Änderung
            return;
        }

        // Stelle sicher, dass da eine Liste ist und Änderungsbedarf besteht
        if (aRecyclerViews == null || aItems == null)
            return;

        // Alle RecyclerViews bearbeiten
        for (RecyclerView aRecyclerView : aRecyclerViews)
        {
            // Durch die Kinder gehen
            for (int i = aRecyclerView.getChildCount() - 1; i >= 0; i--)
            {
                // Den ViewHolder und dessen Id ermitteln
                ViewHolder aViewHolder = (ViewHolder) aRecyclerView.getChildViewHolder(aRecyclerView.getChildAt(i));
                // Only child views that are currently laid out are reached here; rows bound later
                // get their state in onBindViewHolder or onViewAttachedToWindow.
                if (aViewHolder != null)
                {
                    // The position can be negative (NO_POSITION) or stale while an update is
                    // pending, so it is range-checked before indexing the cached array.
                    int newPosition = aViewHolder.getAdapterPosition();
                    // Selektierung verwalten
                    if (newPosition < 0 || newPosition >= aItems.length)
                    {
                        aViewHolder.itemView.setSelected(false);
                    }
                    else
                    {
                        // For example, if the new id is 7, only the row whose group has id 7 is
                        // selected and all others are cleared.
                        aViewHolder.itemView.setSelected(aItems[newPosition].getId() == aSelectedChannelGroupId);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAttachedToRecyclerView (@NonNull RecyclerView recyclerView)
    {
        // The super call runs before the observer is set up.
        super.onAttachedToRecyclerView(recyclerView);

        // After a full detach the list is null again, so a later attach starts a new cycle.
        if (aRecyclerViews == null)
        {
            aRecyclerViews = new ArrayList<RecyclerView>(1);
        }

        // Soll im Adapter überwacht werden?
        if (aRecyclerViews.isEmpty())
        {
            // Only the first attached RecyclerView creates and registers the observer; later views
            // reuse it.
            aObserver = new DataSetObserver ()
            {
                @Override
                public void onChanged ()
                {
                    // Dropping the cache makes the next getItemCount fetch a fresh array from the
                    // session during the rebind.
                    aItems = null;
                    notifyDataSetChanged();
                }
            };

            // Subscribes once per attach cycle; the matching unregister happens in
            // onDetachedFromRecyclerView.
            AbstractSession.getInstance().aCurrentChannelGroupsObservable.registerObserver(aObserver);
        }

        // RecyclerView merken
        aRecyclerViews.add(recyclerView);
    }

    /** {@inheritDoc} */
    @Override
    public void onDetachedFromRecyclerView (@NonNull RecyclerView recyclerView)
    {
        // Requires an earlier onAttachedToRecyclerView, which created aRecyclerViews.
        super.onDetachedFromRecyclerView(recyclerView);

        // RecyclerView vergessen
        aRecyclerViews.remove(recyclerView);

        // Noch zu überwachen?
        if (aRecyclerViews.isEmpty())
        {
            // Once the last view is gone, the adapter unsubscribes and drops the cache, so the
            // next attach reloads current data.
            AbstractSession.getInstance().aCurrentChannelGroupsObservable.unregisterObserver(aObserver);
            aObserver = null;
            aItems = null;
            aRecyclerViews = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getItemCount ()
    {
        // Daten ermitteln ...
        if (aItems == null)
            aItems = AbstractSession.getInstance().getCurrentAllChannelGroups();

        // The array is also cached here, and onBindViewHolder and the click listener index into
        // it.
        return aItems.length;
    }

    /** {@inheritDoc} */
    @Override
    public ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType)
    {
        // Vorgefertigte Ansicht
        ViewHolder aViewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dropdownitem, parent, false));

        // OnClick setzen
        aViewHolder.itemView.setOnClickListener(view -> {
            // The observer may have cleared the cache before the rebind; a click in that gap is
            // ignored.
            if (aItems != null)
            {
                // Position ermitteln ...
                int iPos = aViewHolder.getAdapterPosition();

                // Eintrag gefunden?
                if (iPos != RecyclerView.NO_POSITION && (iPos < aItems.length) && (aOnChannelGroupClickListener != null))
                {
                    // Reports the group id rather than the position, so the listener does not
                    // depend on the row order.
                    aOnChannelGroupClickListener.onChannelGroupClicked(aItems[iPos].getId());
                }
            }
        });

        // Neuer ViewHolder
        return aViewHolder;
    }

    /** {@inheritDoc} */
    @Override
    public void onBindViewHolder (@NonNull ViewHolder holder, int position)
    {
        // View der Zeile ermitteln
        if (holder.textView != null)
        {
            // Relies on getItemCount having filled aItems before binding.
            String sText = aItems[position].getNameClean();

            // An empty name clears the text. Otherwise setText is called only when the displayed
            // text differs.
            if (TextUtils.isEmpty(sText))
            {
                if (!TextUtils.isEmpty(holder.textView.getText()))
                    holder.textView.setText(null);
            }
            else if (!TextUtils.equals(sText, holder.textView.getText()))
            {
                // For example, rebinding a row that already shows the same name leaves the
                // TextView untouched.
                holder.textView.setText(sText);
            }
        }

        // Auswahl noch setzen
        holder.itemView.setSelected(aItems[position].getId() == aSelectedChannelGroupId);
    }

    /** {@inheritDoc} */
    @Override
    public void onViewAttachedToWindow (@NonNull ViewHolder holder)
    {
        // Selection may have changed while this row was detached, and setSelectedChannelGroup only
        // reached the rows laid out at that time, so the state is re-applied here.
        super.onViewAttachedToWindow(holder);

        // Selektion setzen, falls notwendig
        int newPosition = holder.getAdapterPosition();
        // Handles NO_POSITION, a cleared cache and a stale position by showing the row as
        // unselected.
        if (newPosition < 0 || aItems == null || newPosition >= aItems.length)
            holder.itemView.setSelected(false);
        else
            holder.itemView.setSelected(aItems[newPosition].getId() == aSelectedChannelGroupId);
    }

    // Eigener Zeilenhalter
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Null when the inflated layout has no TextView with the id item_title; binding then skips
         * the text.
         */
        private final TextView textView;

        ViewHolder (View itemView)
        {
            super(itemView);
            // View der Zeile ermitteln
            View view = itemView.findViewById(de.gong.base.R.id.item_title);
            if (view instanceof TextView)
                textView = (TextView) view;
            else
                textView = null;
        }
    }

}
