package de.evlator.ui.dnd;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Drag and drop between views of one screen, without the platform drag service. A DragAdapter
 * belongs to one view (usually a list; it is kept in the view's tag by the caller) and is the drop
 * target for that view. A drag is started from within that view with one of the startDrag
 * methods; from then on the view's touch events move the drag shadow, which is drawn in the
 * overlay of the given frame, and every DragAdapter of the screen that {@link #accepts} the data
 * receives {@link DragEvent}s while the pointer enters, moves over, leaves and drops on its view.
 */
public abstract class DragAdapter {

	public static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
	public static final int[] DISABLED_STATE_SET = {};

	/** All adapters that may receive a drag */
	private static final ArrayList<WeakReference<DragAdapter>> sAdapters = new ArrayList<>();
	/** The running drag, or null */
	private static Drag sDrag;

	private final View aView;
	private final ViewGroup aFrame;

	public DragAdapter(View pView, ViewGroup pFrame) {
		aView = pView;
		aFrame = pFrame;
		aView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View pTouched, MotionEvent pEvent) {
				return onDragTouch(pEvent);
			}
		});
		synchronized (sAdapters) {
			sAdapters.add(new WeakReference<>(this));
		}
	}

	/**
	 * Handles one step of a drag.
	 *
	 * @return true when handled
	 */
	public abstract boolean onDragEvent(DragEvent pEvent);

	/**
	 * Whether this adapter takes part in a drag of this data.
	 */
	public abstract boolean accepts(DragData pData);

	/**
	 * Starts a drag from a touch given by a motion event of the source view (e.g. a drag handle).
	 */
	public void startDrag(DragData pData, View pSource, MotionEvent pEvent, Drawable pShadow, int pShadowOffsetX, int pShadowOffsetY) {
		startDrag(pData, pSource, (int) pEvent.getX(), (int) pEvent.getY(), pShadow, pShadowOffsetX, pShadowOffsetY);
	}

	/**
	 * Starts a drag.
	 *
	 * @param pTouchX       the touch point, relative to the source view
	 * @param pTouchY       the touch point, relative to the source view
	 * @param pShadow       what is drawn under the finger, may be null
	 * @param pShadowOffsetX where the shadow's left edge is, relative to the touch point
	 * @param pShadowOffsetY where the shadow's top edge is, relative to the touch point
	 */
	public void startDrag(DragData pData, View pSource, int pTouchX, int pTouchY, Drawable pShadow, int pShadowOffsetX, int pShadowOffsetY) {
		if (sDrag != null) {
			sDrag.finish(false);
		}
		final int[] tLocation = new int[2];
		pSource.getLocationOnScreen(tLocation);

		final Drag tDrag = new Drag(this, pData, pShadow, pShadowOffsetX, pShadowOffsetY);
		sDrag = tDrag;
		if (pShadow != null) {
			aFrame.getOverlay().add(pShadow);
		}
		// The view that receives the touches must not act on them itself any more.
		if (aView.getParent() != null) {
			aView.getParent().requestDisallowInterceptTouchEvent(true);
		}
		final long tNow = SystemClock.uptimeMillis();
		final MotionEvent tCancel = MotionEvent.obtain(tNow, tNow, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		aView.onTouchEvent(tCancel);
		tCancel.recycle();

		tDrag.dispatch(this, DragEvent.ACTION_STARTED, tLocation[0] + pTouchX, tLocation[1] + pTouchY);
		tDrag.moveTo(tLocation[0] + pTouchX, tLocation[1] + pTouchY);
	}

	private boolean onDragTouch(MotionEvent pEvent) {
		final Drag tDrag = sDrag;
		if (tDrag == null || tDrag.owner != this) {
			return false;
		}
		switch (pEvent.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				if (pEvent.getRawX() != tDrag.lastRawX || pEvent.getRawY() != tDrag.lastRawY) {
					tDrag.moveTo(pEvent.getRawX(), pEvent.getRawY());
				}
				tDrag.finish(true);
				break;
			case MotionEvent.ACTION_CANCEL:
				tDrag.finish(false);
				break;
			default:
				tDrag.moveTo(pEvent.getRawX(), pEvent.getRawY());
				break;
		}
		return true;
	}

	private boolean contains(float pRawX, float pRawY, int[] pLocation) {
		if (!aView.isShown()) {
			return false;
		}
		aView.getLocationOnScreen(pLocation);
		return pRawX >= pLocation[0] && pRawX < pLocation[0] + aView.getWidth()
				&& pRawY >= pLocation[1] && pRawY < pLocation[1] + aView.getHeight();
	}

	private static ArrayList<DragAdapter> adapters() {
		final ArrayList<DragAdapter> tResult = new ArrayList<>();
		synchronized (sAdapters) {
			for (int i = sAdapters.size() - 1; i >= 0; i--) {
				final DragAdapter tAdapter = sAdapters.get(i).get();
				if (tAdapter == null) {
					sAdapters.remove(i);
				} else {
					tResult.add(0, tAdapter);
				}
			}
		}
		return tResult;
	}

	private static final class Drag {

		final DragAdapter owner;
		final DragData data;
		final Drawable shadow;
		final int offsetX;
		final int offsetY;
		/** Adapters that accepted the data and were told about the drag */
		final ArrayList<DragAdapter> participants = new ArrayList<>();
		DragAdapter current;
		final int[] location = new int[2];
		float lastRawX = Float.NaN;
		float lastRawY = Float.NaN;

		Drag(DragAdapter pOwner, DragData pData, Drawable pShadow, int pOffsetX, int pOffsetY) {
			owner = pOwner;
			data = pData;
			shadow = pShadow;
			offsetX = pOffsetX;
			offsetY = pOffsetY;
		}

		void moveTo(float pRawX, float pRawY) {
			lastRawX = pRawX;
			lastRawY = pRawY;
			if (shadow != null) {
				owner.aFrame.getLocationOnScreen(location);
				final int tLeft = Math.round(pRawX - location[0]) + offsetX;
				final int tTop = Math.round(pRawY - location[1]) + offsetY;
				shadow.setBounds(tLeft, tTop, tLeft + shadow.getIntrinsicWidth(), tTop + shadow.getIntrinsicHeight());
			}

			DragAdapter tHit = null;
			for (DragAdapter tAdapter : adapters()) {
				if (tAdapter.accepts(data) && tAdapter.contains(pRawX, pRawY, location)) {
					tHit = tAdapter;
					break;
				}
			}
			if (tHit != current) {
				if (current != null) {
					dispatch(current, DragEvent.ACTION_EXITED, pRawX, pRawY);
				}
				current = tHit;
				if (tHit != null) {
					dispatch(tHit, DragEvent.ACTION_ENTERED, pRawX, pRawY);
				}
			}
			if (current != null) {
				dispatch(current, DragEvent.ACTION_LOCATION, pRawX, pRawY);
			}
		}

		void finish(boolean pDrop) {
			if (sDrag == this) {
				sDrag = null;
			}
			if (current != null) {
				dispatch(current, pDrop ? DragEvent.ACTION_DROP : DragEvent.ACTION_EXITED, lastRawX, lastRawY);
				current = null;
			}
			for (DragAdapter tAdapter : new ArrayList<>(participants)) {
				dispatch(tAdapter, DragEvent.ACTION_ENDED, Float.NaN, Float.NaN);
			}
			if (shadow != null) {
				owner.aFrame.getOverlay().remove(shadow);
			}
		}

		void dispatch(DragAdapter pAdapter, int pAction, float pRawX, float pRawY) {
			if (!participants.contains(pAdapter)) {
				participants.add(pAdapter);
			}
			float tX = Float.NaN;
			float tY = Float.NaN;
			if (!Float.isNaN(pRawX)) {
				pAdapter.aView.getLocationOnScreen(location);
				tX = pRawX - location[0];
				tY = pRawY - location[1];
			}
			final DragEvent tEvent = new DragEvent(pAction, data, tX, tY);
			pAdapter.onDragEvent(tEvent);
			if (tEvent.newState != null && shadow != null) {
				shadow.setState(tEvent.newState);
			}
		}
	}
}
