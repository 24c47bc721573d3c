package de.evlator.epg.model.matrix;

import android.os.Parcelable;

/**
 * A saved viewport of an IMatrixCursor; moveViewPortTo(anchor) returns to it.
 */
public interface ICursorAnchor extends Parcelable
{
}
