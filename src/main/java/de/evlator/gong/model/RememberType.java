package de.evlator.gong.model;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * How a broadcast is kept in the watch list: not at all, without a reminder, or with a reminder a
 * number of minutes before the start. The watch list stores minutes(), so the values must be
 * unique among the remembering types.
 */
public enum RememberType
{
	DontRemember(false, false, -3),
	/**
	 * Kept without a reminder; also the type of remembered streams, which have no start time.
	 */
	RememberWithoutNotificaton(true, false, -1),
	RememberAtStart(true, true, 0),
	Remember5(true, true, 5),
	Remember15(true, true, 15),
	Remember30(true, true, 30),
	Remember60(true, true, 60);

	private static WeakReference<Context> sContext;

	private final boolean mRemember;
	private final boolean mAlert;
	private final int mMinutes;

	RememberType(final boolean pRemember, final boolean pAlert, final int pMinutes)
	{
		mRemember = pRemember;
		mAlert = pAlert;
		mMinutes = pMinutes;
	}

	/**
	 * The labels follow the locale of this context.
	 */
	public static void setContext(final Context pContext)
	{
		sContext = new WeakReference<>(pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext);
	}

	public boolean remember()
	{
		return mRemember;
	}

	public boolean alert()
	{
		return mAlert;
	}

	public int minutes()
	{
		return mMinutes;
	}

	/**
	 * The remembering type stored with pMinutes, or pDefault when none matches.
	 */
	public static RememberType valueByMinutes(final int pMinutes, final RememberType pDefault)
	{
		for (final RememberType lType : values())
		{
			if (lType.mRemember && lType.mMinutes == pMinutes)
			{
				return lType;
			}
		}
		return pDefault;
	}

	@Override
	public String toString()
	{
		if (!mRemember)
		{
			return "Nicht merken";
		}
		if (!mAlert)
		{
			return "Merken ohne Erinnerung";
		}
		if (mMinutes == 0)
		{
			return "Zum Sendungsbeginn erinnern";
		}
		final Context lContext = sContext != null ? sContext.get() : null;
		final Locale lLocale = lContext != null ? lContext.getResources().getConfiguration().getLocales().get(0) : Locale.GERMAN;
		return String.format(lLocale, "%d Minuten vorher erinnern", mMinutes);
	}
}
