/*
 * Shows the three fixed Time values Today, Tomorrow and DayAfterTomorrow as rows and reports a tap
 * as the chosen Time. Row labels come from each value's toString(). setSelectedTime does nothing,
 * so no row is ever marked as selected.
 */
package de.evlator.klack.model;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.Time;

import evlator.klack.phone.R;

public class DayRecyclerAdapter extends AbstractTimeRecyclerAdapter<DayRecyclerAdapter.ViewHolder>
{

    // Eigenschaften
    private static final Time[] sItems = {Time.Today, Time.Tomorrow, Time.DayAfterTomorrow};

    /** {@inheritDoc} */
    @Override
    public int getItemCount ()
    {
        // Anzahl der Elemente
        return sItems.length;
    }

    /** {@inheritDoc} */
    @Override
    public ViewHolder onCreateViewHolder (@NonNull ViewGroup parent, int viewType)
    {
        // Vorgefertigte Ansicht
        ViewHolder aViewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dropdownitem_time, parent, false));

        // OnClick setzen
        aViewHolder.itemView.setOnClickListener(view -> {

            // Position ermitteln ...
            int iPos = aViewHolder.getAdapterPosition();

            // Eintrag gefunden?
            if (iPos >= 0 && iPos < sItems.length && aOnTimeClickListener != null)
                aOnTimeClickListener.onTimeClicked(sItems[iPos]);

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
            // A position outside the array gives a null label, which clears the row's text.
            String sText = position < sItems.length ? sItems[position].toString() : null;

            // Like the channel group rows, the text is written only when it differs from what is
            // already shown.
            if (TextUtils.isEmpty(sText))
            {
                if (!TextUtils.isEmpty(holder.textView.getText()))
                    holder.textView.setText(null);
            }
            else if (!TextUtils.equals(sText, holder.textView.getText()))
            {
                holder.textView.setText(sText);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setSelectedTime (Time aTime)
    {
        // Uninteressant
    }

    // Eigener Zeilenhalter
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView textView;

        ViewHolder (View itemView)
        {
            super(itemView);
            // View der Zeile ermitteln
            View view = itemView.findViewById(de.gong.base.R.id.item_title);
            // Null when the layout lacks a TextView with the id item_title; onBindViewHolder then
            // leaves the row unchanged.
            if (view instanceof TextView)
                textView = (TextView) view;
            else
                textView = null;
        }
    }

}
