package de.evlator.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * An ExpandableListView that remembers where it was last touched, so a long click handler can
 * start a drag at the finger.
 */
public class ExpandableListView extends android.widget.ExpandableListView {

	private float aLastTouchX;
	private float aLastTouchY;

	public ExpandableListView(Context pContext) {
		super(pContext);
	}

	public ExpandableListView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public ExpandableListView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent pEvent) {
		aLastTouchX = pEvent.getX();
		aLastTouchY = pEvent.getY();
		return super.dispatchTouchEvent(pEvent);
	}

	/**
	 * @param pOut receives the last touch point, in this view's coordinates
	 */
	public void getLastTouchLocation(PointF pOut) {
		pOut.set(aLastTouchX, aLastTouchY);
	}
}
