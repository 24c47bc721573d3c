/*
 * Lists 14 days starting today. The first three are labelled "Heute", "Morgen" and "Übermorgen";
 * the rest show a short weekday name followed by day and month. getItem and getItemId both return
 * the current time shifted by the position in days, in milliseconds, so each call reads the clock
 * again.
 */
package de.evlator.klack.model;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

import evlator.klack.phone.R;

public class DateAdapter
extends BaseAdapter
{

    /**
     * The leading space separates the date from the weekday name; for example, 5 March is
     * formatted as " 5.3.".
     */
    public static final String FORMAT_DAY = " d.M.";

    @Override
    public int getCount ()
    {
        return 14;
    }

    @Override
    public Object getItem (int position)
    {
        // Keeps the current time of day rather than midnight; for example, position 3 asked at
        // 14:30 yields the time three days ahead at 14:30.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, position);
        return c.getTimeInMillis();
    }

    @Override
    public long getItemId (int position)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, position);
        return c.getTimeInMillis();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        // Wenn noch keine View erzeugt wurde, jetzt erzeugen!!!
        if (convertView == null)
        {
            // View erzeugen
            convertView = View.inflate(parent.getContext(), R.layout.dropdownitem, null);
        }

        // TextView ermitteln ...
        TextView aTextView = ViewUtil.findViewByClass(convertView, TextView.class);

        // Positions 0 to 2 use fixed words; only later positions are formatted from the calendar.
        if (position == 0)
        {
            aTextView.setText("Heute");
        }
        else if (position == 1)
        {
            aTextView.setText("Morgen");
        }
        else if (position == 2)
        {
            aTextView.setText("Übermorgen");
        }
        else
        {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, position);
            // The dateDayShort resource array is indexed by the value
            // CalendarUtil.getDayOfWeekStartingMonday returns for that day.
            String sDate = parent.getContext().getResources().getStringArray(de.gong.base.R.array.dateDayShort)[CalendarUtil.getDayOfWeekStartingMonday(c.getTimeInMillis())]
                           + DateFormat.format(FORMAT_DAY, c);
            aTextView.setText(sDate);
        }

        // Bereits bestehende View recyceln
        return convertView;
    }

}
