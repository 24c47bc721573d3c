/*
 * The same day list as DateAdapter, cut down to today and the next two days.
 */
package de.evlator.klack.model;

public class DateTripletAdapter
extends DateAdapter
{

    @Override
    public int getCount ()
    {
        return 3;
    }
}
