package de.evlator.gong.model;

/**
 * Time hints of the listings. The hint travels as its ordinal in intents and widgets, so the
 * order of the constants must stay stable. The activities turn a hint into a time; toString() is
 * the label shown in the time menus.
 */
public enum Time
{
	Now("Jetzt"),
	Soon("In einer Stunde"),
	PrimeTime("20:15"),
	NightTime("22:00"),
	Tomorrow("Morgen"),
	DayAfterTomorrow("Übermorgen"),
	Yesterday("Gestern"),
	OtherDateTime("Datum/Uhrzeit wählen"),
	Today("Heute"),
	/**
	 * A date chosen without a time.
	 */
	Date("Datum"),
	/**
	 * A time the user picked or scrolled to.
	 */
	User("Eigene Zeit");

	private final String mLabel;

	Time(final String pLabel)
	{
		mLabel = pLabel;
	}

	@Override
	public String toString()
	{
		return mLabel;
	}
}
