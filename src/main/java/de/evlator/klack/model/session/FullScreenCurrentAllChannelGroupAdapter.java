/*
 * Extends the current-type channel group adapter with one fixed row at position 0, labelled
 * "Maximieren" with a fullscreen icon at its end. Every other position is shifted by one onto the
 * base adapter. The extra row has a null item, id -1 and a view type of its own numbered after the
 * base types.
 */
package de.evlator.klack.model.session;

import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.gong.base.R;
import de.evlator.gong.model.ChannelGroup;

public class FullScreenCurrentAllChannelGroupAdapter extends ChannelGroupAdapter {
    FullScreenCurrentAllChannelGroupAdapter(Session aSession) {
        super(aSession, Type.CURRENT, true);
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public ChannelGroup getItem(int position) {
        // Position 0 has no channel group, so callers get null there.
        return (position == 0) ? null : super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return (position == 0) ? -1 : super.getItemId(position - 1);
    }

    @Override
    public int getItemPosition(ChannelGroup aItem) {
        int pos = super.getItemPosition(aItem);
        // A base result of -1 (not found) is passed on; found positions shift up, e.g. base 2
        // becomes 3.
        return (pos != -1) ? ++pos : pos;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Base types run from 0 to count minus one, so the count is the first free type; with two
        // base types the extra row gets type 2.
        return (position == 0) ? super.getViewTypeCount() : super.getItemViewType(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The extra type has no recycled view at first, so the row is inflated like a base row.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), evlator.klack.phone.R.layout.item, null);
            }
            // Text
            View view = convertView.findViewById(R.id.item_title);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText("Maximieren");

                Drawable cmp = ContextCompat.getDrawable(parent.getContext(), evlator.klack.phone.R.drawable.fullscreen_normal);
                // setCompoundDrawables draws nothing without bounds, so the intrinsic size is set
                // first.
                cmp.setBounds(0, 0, cmp.getIntrinsicWidth(), cmp.getIntrinsicHeight());
                textView.setCompoundDrawables(null, null, cmp, null);
            }

            return convertView;
        }
        else {
            return super.getView(position, convertView, parent);
        }
    }
}
