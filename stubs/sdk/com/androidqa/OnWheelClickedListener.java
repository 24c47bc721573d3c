// Stand-in for the wheel picker library's click listener (com.androidqa); written from its one caller.
package com.androidqa;

/**
 * Told when an item of a wheel is tapped.
 */
public interface OnWheelClickedListener {

	void onItemClicked(WheelView pWheel, int pItemIndex);
}
