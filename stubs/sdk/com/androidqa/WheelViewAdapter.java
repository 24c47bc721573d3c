// Stand-in for the wheel picker library's adapter type (com.androidqa); written from its one caller.
package com.androidqa;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the item views of a wheel.
 */
public interface WheelViewAdapter {

	int getItemsCount();

	View getItem(int pIndex, View pConvertView, ViewGroup pParent);
}
