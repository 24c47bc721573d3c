package de.evlator.ui.dnd;

import java.util.Arrays;

/**
 * One step of a drag, as seen by a {@link DragAdapter}. The coordinates are relative to the
 * adapter's view. A handler may set {@link #newState} to change the state of the drag shadow
 * (e.g. {@link DragAdapter#DISABLED_STATE_SET} over a place where a drop does nothing).
 */
public class DragEvent {

	/** Sent only to the adapter that started the drag, before anything else */
	public static final int ACTION_STARTED = 1;
	/** The pointer entered the adapter's view */
	public static final int ACTION_ENTERED = 2;
	/** The pointer moved within the adapter's view */
	public static final int ACTION_LOCATION = 3;
	/** The pointer left the adapter's view, or the drag was cancelled while inside */
	public static final int ACTION_EXITED = 4;
	/** The drag is over; sent to every adapter that took part */
	public static final int ACTION_ENDED = 5;
	/** The drag was released inside the adapter's view */
	public static final int ACTION_DROP = 6;

	public final int action;
	public final DragData data;
	public final float x;
	public final float y;
	/** Null keeps the shadow's state */
	public int[] newState;

	DragEvent(int pAction, DragData pData, float pX, float pY) {
		action = pAction;
		data = pData;
		x = pX;
		y = pY;
	}

	@Override
	public String toString() {
		return "DragEvent{action=" + action + ", x=" + x + ", y=" + y + ", data=" + data
				+ (newState != null ? ", newState=" + Arrays.toString(newState) : "") + "}";
	}
}
