/*
 * Supplies a settable number of identical ImageViews that show the highlight_dot drawable. Each
 * item and id is simply its position.
 */
package de.evlator.klack.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import evlator.klack.phone.R;

public class DotAdapter
extends BaseAdapter
{

    // Anzahl der Dots
    private int mCount;

    @Override
    public int getCount ()
    {
        return mCount;
    }

    public void setCount (int count)
    {
        // Negative counts are ignored, and an unchanged count does not notify; for example,
        // calling setCount(3) twice triggers only one refresh.
        if (count >= 0)
            if (mCount != count)
            {
                mCount = count;
                notifyDataSetChanged();
            }
    }

    @Override
    public Object getItem (int position)
    {
        return position;
    }

    @Override
    public long getItemId (int position)
    {
        return position;
    }

    /**
     * All dots look the same, so a recycled view is returned as it is.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Wenn noch keine View erzeugt wurde, jetzt erzeugen!!!
        if (convertView == null)
        {
            // View erzeugen
            convertView = new ImageView(parent.getContext());
            ((ImageView)convertView).setImageResource(R.drawable.highlight_dot);
        }

        // Bereits bestehende View recyceln
        return convertView;
    }

}
