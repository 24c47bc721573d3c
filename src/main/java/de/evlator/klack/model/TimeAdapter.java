/*
 * Feeds a dropdown with eight fixed Time choices in a fixed order, binding each to its toString
 * text and mapping between Time values and positions.
 */
package de.evlator.klack.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.model.Time;
import de.evlator.ui.util.ViewUtil;

import evlator.klack.phone.R;

public class TimeAdapter extends BaseAdapter
{
	private static final Time[] values = new Time[] {
			Time.Now,
			Time.Soon,
			Time.PrimeTime,
			Time.NightTime,
			Time.Tomorrow,
			Time.DayAfterTomorrow,
			Time.Yesterday,
			Time.OtherDateTime
	};


	public TimeAdapter()
	{

	}

	@Override
	public int getCount()
	{
		return values.length;
	}


	@Override
	public Time getItem(int pPosition)
	{
		return values[pPosition];
	}


	@Override
	public long getItemId(int pPosition)
	{
		// The enum ordinal stays the same for a given Time, which keeps hasStableIds true.
		return values[pPosition].ordinal();
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent)
	{
		View aView;
		if (pConvertView == null)
		{
			aView = View.inflate(pParent.getContext(), R.layout.dropdownitem_time, null);
		}
		else
		{
			aView = pConvertView;
		}

		Time aTime = getItem(pPosition);
		// The tag holds the Time last shown in this view, so a reused view for the same Time skips
		// the lookup and setText.
		if (aView.getTag() != aTime)
		{
			final TextView aTitle = ViewUtil.findViewByClass(aView, TextView.class);
			aTitle.setText(aTime.toString());

			aView.setTag(aTime);
		}

		return aView;
	}


	@Override
	public boolean hasStableIds()
	{
		return true;
	}


	/**
	 * Position of pTime in the dropdown order, or -1 when it is not one of the eight entries.
	 */
	public static int indexOf(Time pTime)
	{
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] == pTime)
				return i;
		}

		return -1;
	}
}
