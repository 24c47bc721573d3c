package de.evlator.epg.model.matrix;

import de.evlator.epg.model.OnErrorListener;

/**
 * A viewport over a matrix whose primary axis is time and whose secondary axis holds the columns.
 * Positions and sizes are in pixels.
 */
public interface IMatrixCursor
{
	/** moveViewPortToTime: put the time at the top of the viewport instead of its middle. */
	int MOVE_TIME_TO_TOP = 1;
	/** moveViewPortTo/moveViewPortToTime: also return to the first column. */
	int MOVE_SECONDARY_TO_START = 2;

	interface OnViewPortPositionChangedListener
	{
		void onViewPortPositionChanged();
	}

	void addOnViewPortPositionChangedListener(OnViewPortPositionChangedListener listener);

	void removeOnViewPortPositionChangedListener(OnViewPortPositionChangedListener listener);

	void addOnErrorListener(OnErrorListener listener);

	void removeOnErrorListener(OnErrorListener listener);

	int getPrimaryViewPortPosition();

	int getPrimaryViewPortSize();

	int getSecondaryViewPortPosition();

	/** The time (seconds) at a primary position. */
	int getTimeAt(int primaryPosition);

	/** The primary position of a time (seconds). */
	int getPositionAt(int time);

	void moveViewPortTo(int primaryPosition, int flags);

	void moveViewPortTo(ICursorAnchor anchor);

	void moveViewPortToTime(int time, int flags);

	ICursorAnchor createAnchor();
}
