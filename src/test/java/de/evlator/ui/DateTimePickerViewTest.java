package de.evlator.ui;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimePickerViewTest {

	@Test
	public void picksQuarterHoursWithinTheDayRange() {
		DateTimePickerView picker = new DateTimePickerView(RuntimeEnvironment.getApplication());
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 2);
		calendar.set(Calendar.HOUR_OF_DAY, 14);
		calendar.set(Calendar.MINUTE, 52);
		picker.setSelectedTimeInMillis(calendar.getTimeInMillis());

		// 14:52 is rounded down to the 14:45 entry.
		calendar.set(Calendar.MINUTE, 45);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		assertEquals(calendar.getTimeInMillis(), picker.getSelectedTimeInMillis());

		// A day beyond the wheel's range goes to its last day.
		calendar.add(Calendar.DAY_OF_YEAR, 30);
		picker.setSelectedTimeInMillis(calendar.getTimeInMillis());
		Calendar last = Calendar.getInstance();
		last.add(Calendar.DAY_OF_YEAR, DateTimePickerView.DAYS_AFTER);
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(picker.getSelectedTimeInMillis());
		assertEquals(last.get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
	}
}
