/*
 * Lets the user choose a date and time on three wheels: a day wheel of 17 entries starting three
 * days before construction time, an hour wheel from 0 to 23, and a quarter-hour minute wheel. The
 * selected time is computed on demand from aTimeIn plus the wheel positions. It is frozen in
 * aTimeOut when submit is pressed, and setSelectedTimeInMillis maps a timestamp back to wheel
 * positions and unfreezes it. Submit and cancel report to the registered listener. The prev and
 * next buttons step the day wheel, and their visibility follows the wheel's scroll position.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.androidqa.IOnScrollChangeListener;
import com.androidqa.IWheelView;
import com.androidqa.OnWheelClickedListener;
import com.androidqa.WheelView;

import de.gong.base.R;
import de.evlator.ui.FrameLayout;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class DateTimePickerViewNG extends FrameLayout {

    public interface OnDateTimePickedListener {
        void onDateTimePicked(DateTimePickerViewNG picker, long timeMillis);

        void onDateTimeCancelled();
    }

    /**
     * Passes the item layout resource on to the library adapter, so each entry is inflated from
     * that layout.
     */
    class ArrayWheelAdapter<T> extends com.androidqa.ArrayWheelAdapter<T> {

        public ArrayWheelAdapter(int itemResource, T... items) {
            super(items);
            setItemResource(itemResource);
        }
    }

    private class NumericWheelAdapter extends com.androidqa.NumericWheelAdapter {

        public NumericWheelAdapter(int itemResource, int minValue, int maxValue, String format) {
            super(minValue, maxValue, format);
            setItemResource(itemResource);
        }
    }

    /**
     * Reference instant for the day wheel, whose index 3 is this day. Both the getter and the
     * setter measure day offsets from it, not from the current clock.
     */
    private long aTimeIn = System.currentTimeMillis();
    /**
     * Result frozen on submit; -1 means the wheels are read instead.
     */
    private long aTimeOut = -1;

    private OnDateTimePickedListener aOnDateTimePickedListener;

    public DateTimePickerViewNG(Context context) {
        this(context, null);
    }

    public DateTimePickerViewNG(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("unchecked")
    public DateTimePickerViewNG(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(getContext(), R.layout.popup_datetimepicker, this);

        // Indexes 0 to 16 cover the span from three days before aTimeIn to thirteen days after it.
        final CharSequence[] tDayValues = new CharSequence[17];
        tDayValues[3] = "Heute"; // TODO: Localize
        Calendar tCal = Calendar.getInstance();
        tCal.setTimeInMillis(aTimeIn);
        // Starts three days back so that index 3 lands on aTimeIn's day.
        tCal.add(Calendar.DAY_OF_YEAR, -3);
        for (int i = 0; i < tDayValues.length; i++) {
            // Seconds since the epoch are passed, hence the division by 1000.
            tDayValues[i] = CalendarUtil.formatDaySelection(getContext(), (int) (tCal.getTimeInMillis() / 1000), null);
            tCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Wire description
        final OnClickListener tOnSubmitListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freezes the result, so later getSelectedTimeInMillis calls return it even if the
                // wheels move.
                aTimeOut = getSelectedTimeInMillis();
                if (aOnDateTimePickedListener != null) {
                    aOnDateTimePickedListener.onDateTimePicked(DateTimePickerViewNG.this, aTimeOut);
                }
            }
        };

        // Hide prev/next buttons depending on scroll position
        final View shadowRight = findViewById(evlator.klack.phone.R.id.date_shadow_right);
        final View next = findViewById(R.id.date_next);
        final View prev = findViewById(R.id.date_prev);
        final IOnScrollChangeListener tOnScrollListener = new IOnScrollChangeListener() {
            @Override
            public void onScrollChanged(View wheel, int newValue, int oldValue, int center, int oldCenter) {
                // Prev is hidden on the first day entry, where there is nothing earlier to step
                // to.
                if (prev != null) {
                    prev.setVisibility(newValue == 0 ? View.GONE : View.VISIBLE);
                }

                if (shadowRight != null) {
                    // The shadow and next are hidden when the new value equals the center value
                    // the wheel reports.
                    shadowRight.setVisibility(newValue == center ? View.GONE : View.VISIBLE);
                }

                if (next != null) {
                    next.setVisibility(newValue == center ? View.GONE : View.VISIBLE);
                }
            }
        };

        IWheelView tDayWheel = getWheel(R.id.date);
        tDayWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(R.layout.item_datetime_date, tDayValues));
        // Shows every day entry at once.
        tDayWheel.setVisibleItems(tDayWheel.getViewAdapter().getItemsCount());
        tDayWheel.setOnScrollChangeListener(tOnScrollListener);
        // Select normal label "Today"; user can of course choose another day
        setWheelValue(R.id.date, 3);

        IWheelView tHourWheel = getWheel(R.id.hour);
        tHourWheel.setViewAdapter(new NumericWheelAdapter(evlator.klack.phone.R.layout.item_datetime_time_left, 0, 23, "%02d"));
        tHourWheel.setVisibleItems(2);
        // Tapping an hour scrolls the wheel to that item with animation; the minute wheel below
        // does the same.
        tHourWheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        });
        final CharSequence[] tMinuteValues = {"00", "15", "30", "45"};
        IWheelView tMinuteWheel = getWheel(R.id.minute);
        tMinuteWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(R.layout.item_datetime_time, tMinuteValues));
        tMinuteWheel.setVisibleItems(2);
        tMinuteWheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        });

        // Wire buttons
        final View submit = findViewById(R.id.submit);
        if (submit != null) {
            submit.setOnClickListener(tOnSubmitListener);
        }

        final View cancel = findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (aOnDateTimePickedListener != null) {
                        aOnDateTimePickedListener.onDateTimeCancelled();
                    }
                }
            });
        }

        if (prev != null) {
            prev.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IWheelView w = getWheel(R.id.date);
                    if (w == null) {
                        return;
                    }
                    final int tCurrent = w.getCurrentItem();
                    if (tCurrent > 0) {
                        // Steps back only when not on the first entry, so the index never drops
                        // below 0.
                        w.setCurrentItem(tCurrent - 1);
                    }
                }
            });
            prev.setVisibility(GONE);
        }

        if (next != null) {
            next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IWheelView w = getWheel(R.id.date);
                    if (w == null) {
                        return;
                    }
                    final int tCurrent = w.getCurrentItem();
                    // Steps forward only while a later entry exists, so it stops at the last day.
                    if (tCurrent + 1 < w.getItemCount()) {
                        w.setCurrentItem(tCurrent + 1);
                    }
                }
            });
        }

        // Content already been set
        if (aTimeOut != -1) {
            setSelectedTimeInMillis(aTimeOut);
        }
    }

    private IWheelView getWheel(int id) {
        return (IWheelView) findViewById(id);
    }

    private int getWheelValue(int which) {
        final int v = getWheel(which).getCurrentItem();
        // Minute wheel positions are quarter-hour indexes and are mapped to minutes: index 2 gives
        // 30, and any index other than 1 to 3 gives 0.
        if (which == R.id.minute) {
            switch (v) {
                case 1:
                    return 15;
                case 2:
                    return 30;
                case 3:
                    return 45;
                default:
                    return 0;
            }
        }
        return v;
    }

    private void setWheelValue(int which, int value) {
        getWheel(which).setCurrentItem(value);
    }

    public long getSelectedTimeInMillis() {
        // Once submit has frozen a value, the wheels are ignored until setSelectedTimeInMillis
        // clears it.
        if (aTimeOut != -1) {
            return aTimeOut;
        } else {
            final Calendar tCal = Calendar.getInstance();
            tCal.setTimeInMillis(aTimeIn); // Reset start point; we always start at *now*
            tCal.set(Calendar.SECOND, 0);
            tCal.set(Calendar.MILLISECOND, 0);
            // The day index minus 3 is the offset from aTimeIn's day. For example, with aTimeIn at
            // 14:07 on a Monday, day index 4, hour 9 and minute index 2 give Tuesday at
            // 09:30:00.000.
            tCal.add(Calendar.DAY_OF_YEAR, getWheelValue(R.id.date) - 3);
            tCal.set(Calendar.HOUR_OF_DAY, getWheelValue(R.id.hour));
            tCal.set(Calendar.MINUTE, getWheelValue(R.id.minute));

            return tCal.getTimeInMillis();
        }
    }

    public void setSelectedTimeInMillis(long timeMillis) {
        Calendar tCal = Calendar.getInstance();
        tCal.setTimeInMillis(timeMillis);
        setWheelValue(R.id.hour, tCal.get(Calendar.HOUR_OF_DAY));
        // Minutes are rounded down to a quarter hour: 37 becomes index 2 and reads back as 30.
        setWheelValue(R.id.minute, tCal.get(Calendar.MINUTE) / 15);

        tCal.set(Calendar.MILLISECOND, 0);
        tCal.set(Calendar.SECOND, 0);
        // Both hour fields are cleared so the instant becomes midnight of that day in the
        // calendar's time zone.
        tCal.set(Calendar.HOUR, 0);
        tCal.set(Calendar.HOUR_OF_DAY, 0);
        tCal.set(Calendar.MINUTE, 0);
        final long tSelectedTimeAsDate = tCal.getTimeInMillis(); // Time as date midnight timestamp

        // The second midnight is taken from aTimeIn. The day difference plus 3 gives the day
        // index, so a date two days after aTimeIn's day selects index 5.
        tCal.setTimeInMillis(aTimeIn); // Reset start point; we always start at *now*
        tCal.set(Calendar.MILLISECOND, 0);
        tCal.set(Calendar.SECOND, 0);
        tCal.set(Calendar.HOUR, 0);
        tCal.set(Calendar.HOUR_OF_DAY, 0);
        tCal.set(Calendar.MINUTE, 0);
        final long tDate = tCal.getTimeInMillis(); // today as date midnight timestamp

        // Rounded, as days around a daylight saving change are not exactly 24 hours long
        setWheelValue(R.id.date, (int) Math.round((tSelectedTimeAsDate - tDate) / (double) (1000 * 60 * 60 * 24)) + 3);

        // Clears a frozen submit result so that getSelectedTimeInMillis reads the newly set wheels
        // again.
        aTimeOut = -1;
    }

    /**
     * With no listener set, submit only freezes the time, and cancel does nothing.
     */
    public void setOnDateTimePickedListener(OnDateTimePickedListener onDateTimePickedListener) {
        this.aOnDateTimePickedListener = onDateTimePickedListener;
    }
}
