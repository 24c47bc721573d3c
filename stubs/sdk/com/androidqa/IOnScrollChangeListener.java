// Stand-in for the wheel picker library's scroll listener (com.androidqa); written from its one caller.
package com.androidqa;

import android.view.View;

/**
 * Told when the current item of a wheel changes.
 */
public interface IOnScrollChangeListener {

	/**
	 * @param pWheel       the wheel
	 * @param pNewValue    the new current item
	 * @param pOldValue    the previous current item
	 * @param pMaxValue    the last item index (the current item cannot go further)
	 * @param pOldMaxValue the last item index before (differs only after an adapter change)
	 */
	void onScrollChanged(View pWheel, int pNewValue, int pOldValue, int pMaxValue, int pOldMaxValue);
}
