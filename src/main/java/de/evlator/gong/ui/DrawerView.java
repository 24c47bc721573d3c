package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A drop-down panel over the screen (genres, times, channel groups, remember types). Closed it is invisible
 * but still laid out, so a list inside can be filled and measured before the panel opens.
 */
public class DrawerView extends FrameLayout {

	public interface OnDrawerStateChangedListener {

		void onDrawerStateChanged(DrawerView drawerView, boolean isDrawerOpen);
	}

	private OnDrawerStateChangedListener mListener;

	public DrawerView(Context context) {
		this(context, null);
	}

	public DrawerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(INVISIBLE);
	}

	public void setOnDrawerStateChangedListener(OnDrawerStateChangedListener listener) {
		mListener = listener;
	}

	public boolean isDrawerOpen() {
		return getVisibility() == VISIBLE;
	}

	public void openDrawer() {
		setDrawerOpen(true);
	}

	public void closeDrawer() {
		setDrawerOpen(false);
	}

	public void toggleDrawer() {
		setDrawerOpen(!isDrawerOpen());
	}

	private void setDrawerOpen(boolean open) {
		if (open != isDrawerOpen()) {
			setVisibility(open ? VISIBLE : INVISIBLE);
			if (open) {
				bringToFront();
			}
			if (mListener != null) {
				mListener.onDrawerStateChanged(this, open);
			}
		}
	}
}
