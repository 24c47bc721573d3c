/*
 * Wraps a DateTimePickerViewNG in a cancelable dialog and relays its outcome: a pick stores the
 * time and dismisses the dialog, and a cancel cancels it. A time set before onCreate is held in
 * aTimeSelected and is pushed into the view once the view exists.
 */
package de.evlator.klack.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import de.gong.base.R;

public class DateTimePickerNG extends Dialog implements DateTimePickerViewNG.OnDateTimePickedListener {

    private boolean aCreated;
    /**
     * A negative value keeps the theme's dim amount; onCreate applies only values of zero or more.
     */
    private float aDimAmount = -1;
    /**
     * Holds a pending or picked time; -1 means the view's wheels hold the current selection.
     */
    private long aTimeSelected = System.currentTimeMillis();
    private DateTimePickerViewNG aView;


    /**
     * Create new Dialog
     */
    public DateTimePickerNG(Context context) {
        super(context, R.style.AppTheme_Dialog_DateTime);
    }

    public DateTimePickerNG(Context context, float dimAmount) {
        this(context);
        aDimAmount = dimAmount;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aView = new DateTimePickerViewNG(getContext());
        aView.setOnDateTimePickedListener(this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(aView);

        // Apply opacity
        if (aDimAmount >= 0.0f) {
            // Any failure while reading or writing the window attributes is swallowed, so the
            // theme's dim stays in place.
            try {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.dimAmount = aDimAmount;
                getWindow().setAttributes(params);
            } catch (Throwable ignore) {
            }
        }

        // Must be set before the call below, so that setSelectedTimeInMillis forwards the value to
        // the view and resets the field to -1 instead of storing it again.
        aCreated = true;
        if (aTimeSelected != -1) {
            setSelectedTimeInMillis(aTimeSelected);
        }
    }

    public long getSelectedTimeInMillis() {
        // Before onCreate, or after a pick, this returns the stored value without touching aView.
        return aTimeSelected != -1 ? aTimeSelected : aView.getSelectedTimeInMillis();
    }

    public void setSelectedTimeInMillis(long timeMillis) {
        if (aCreated) {
            aView.setSelectedTimeInMillis(timeMillis);
            aTimeSelected = -1;
        } else {
            aTimeSelected = timeMillis;
        }
    }

    @Override
    public void onDateTimePicked(final DateTimePickerViewNG picker, final long timeMillis) {
        aTimeSelected = timeMillis;
        dismiss();
    }

    @Override
    public void onDateTimeCancelled() {
        cancel();
    }

    public DateTimePickerViewNG getView() {
        return aView;
    }
}
