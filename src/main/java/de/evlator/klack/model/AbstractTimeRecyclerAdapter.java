/*
 * Base for RecyclerView adapters that list times. It keeps a package-private selected time and
 * click listener for subclasses in this package and requires them to implement selecting a time.
 */
package de.evlator.klack.model;

import androidx.recyclerview.widget.RecyclerView;

import de.evlator.gong.model.Time;

public abstract class AbstractTimeRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    Time aSelectedTime;
    OnTimeClickListener aOnTimeClickListener;

    public void setOnTimeClickListener(final OnTimeClickListener pOnTimeClickListener) {
        aOnTimeClickListener = pOnTimeClickListener;
    }

    @SuppressWarnings("UnusedParameters")
    public abstract void setSelectedTime(final Time pTime);

    public interface OnTimeClickListener {
        void onTimeClicked(Time time);
    }
}
