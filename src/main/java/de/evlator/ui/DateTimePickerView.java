package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a day (from {@link #DAYS_BEFORE} days before today to {@link #DAYS_AFTER} days after) and
 * a time in quarter hours with three wheels, and reports it with OK or a cancel with Cancel. The
 * content is built in code.
 */
public class DateTimePickerView extends LinearLayout {

	public interface OnDateTimePickedListener {
		void onDateTimePicked(DateTimePickerView pView, long pTimeInMillis);

		void onDateTimeCancelled();
	}

	static final int DAYS_BEFORE = 3;
	static final int DAYS_AFTER = 13;
	private static final String[] MINUTES = {"00", "15", "30", "45"};

	private final NumberPicker aDayPicker;
	private final NumberPicker aHourPicker;
	private final NumberPicker aMinutePicker;
	/** Midnight of the day the picker was made; the day wheel counts from it */
	private final long aToday;
	private OnDateTimePickedListener aListener;

	public DateTimePickerView(Context pContext) {
		this(pContext, null);
	}

	public DateTimePickerView(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public DateTimePickerView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		setOrientation(VERTICAL);

		final Calendar tCalendar = Calendar.getInstance();
		midnight(tCalendar);
		aToday = tCalendar.getTimeInMillis();

		final String[] tDays = new String[DAYS_BEFORE + 1 + DAYS_AFTER];
		final SimpleDateFormat tFormat = new SimpleDateFormat("EE dd.MM.", Locale.GERMAN);
		tCalendar.add(Calendar.DAY_OF_YEAR, -DAYS_BEFORE);
		for (int i = 0; i < tDays.length; i++) {
			tDays[i] = i == DAYS_BEFORE ? "Heute" : tFormat.format(tCalendar.getTime());
			tCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		final LinearLayout tWheels = new LinearLayout(pContext);
		tWheels.setOrientation(HORIZONTAL);
		tWheels.setGravity(Gravity.CENTER_HORIZONTAL);
		aDayPicker = createPicker(tWheels, tDays.length - 1, tDays);
		aHourPicker = createPicker(tWheels, 23, null);
		aHourPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int pValue) {
				return String.format(Locale.GERMAN, "%02d", pValue);
			}
		});
		aMinutePicker = createPicker(tWheels, MINUTES.length - 1, MINUTES);
		addView(tWheels, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final LinearLayout tButtons = new LinearLayout(pContext);
		tButtons.setOrientation(HORIZONTAL);
		final Button tCancel = new Button(pContext);
		tCancel.setText(android.R.string.cancel);
		tCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View pView) {
				if (aListener != null) {
					aListener.onDateTimeCancelled();
				}
			}
		});
		final Button tOk = new Button(pContext);
		tOk.setText(android.R.string.ok);
		tOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View pView) {
				if (aListener != null) {
					aListener.onDateTimePicked(DateTimePickerView.this, getSelectedTimeInMillis());
				}
			}
		});
		tButtons.addView(tCancel, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tButtons.addView(tOk, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		addView(tButtons, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setSelectedTimeInMillis(System.currentTimeMillis());
	}

	private static NumberPicker createPicker(LinearLayout pParent, int pMax, String[] pLabels) {
		final NumberPicker tPicker = new NumberPicker(pParent.getContext());
		tPicker.setMinValue(0);
		tPicker.setMaxValue(pMax);
		if (pLabels != null) {
			tPicker.setDisplayedValues(pLabels);
		}
		tPicker.setWrapSelectorWheel(false);
		tPicker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		pParent.addView(tPicker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tPicker;
	}

	private static void midnight(Calendar pCalendar) {
		pCalendar.set(Calendar.HOUR_OF_DAY, 0);
		pCalendar.set(Calendar.MINUTE, 0);
		pCalendar.set(Calendar.SECOND, 0);
		pCalendar.set(Calendar.MILLISECOND, 0);
	}

	public void setOnDateTimePickedListener(OnDateTimePickedListener pListener) {
		aListener = pListener;
	}

	public long getSelectedTimeInMillis() {
		final Calendar tCalendar = Calendar.getInstance();
		tCalendar.setTimeInMillis(aToday);
		tCalendar.add(Calendar.DAY_OF_YEAR, aDayPicker.getValue() - DAYS_BEFORE);
		tCalendar.set(Calendar.HOUR_OF_DAY, aHourPicker.getValue());
		tCalendar.set(Calendar.MINUTE, aMinutePicker.getValue() * 15);
		return tCalendar.getTimeInMillis();
	}

	/**
	 * Sets the wheels to the time, rounded down to the quarter hour; days outside the wheel's range
	 * go to its first or last day.
	 */
	public void setSelectedTimeInMillis(long pTimeInMillis) {
		final Calendar tCalendar = Calendar.getInstance();
		tCalendar.setTimeInMillis(pTimeInMillis);
		aHourPicker.setValue(tCalendar.get(Calendar.HOUR_OF_DAY));
		aMinutePicker.setValue(tCalendar.get(Calendar.MINUTE) / 15);
		midnight(tCalendar);
		// rounded, as days around a daylight saving change are not 24 hours long
		final int tDays = (int) Math.round((tCalendar.getTimeInMillis() - aToday) / (double) (24L * 60 * 60 * 1000));
		aDayPicker.setValue(Math.max(0, Math.min(aDayPicker.getMaxValue(), tDays + DAYS_BEFORE)));
	}
}
