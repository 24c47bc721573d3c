// Stand-in for the wheel picker library's text adapter (com.androidqa); written from its one caller.
package com.androidqa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A wheel adapter showing a text per item, in the first TextView of an item layout (or in a plain
 * TextView when no layout is set).
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private int aItemResource;

	public void setItemResource(int pItemResource) {
		aItemResource = pItemResource;
	}

	protected abstract CharSequence getItemText(int pIndex);

	@Override
	public View getItem(int pIndex, View pConvertView, ViewGroup pParent) {
		View tView = pConvertView;
		if (tView == null) {
			tView = aItemResource != 0
					? LayoutInflater.from(pParent.getContext()).inflate(aItemResource, pParent, false)
					: new TextView(pParent.getContext());
		}
		final TextView tText = findText(tView);
		if (tText != null) {
			tText.setText(getItemText(pIndex));
		}
		return tView;
	}

	private static TextView findText(View pView) {
		if (pView instanceof TextView) {
			return (TextView) pView;
		}
		if (pView instanceof ViewGroup) {
			final ViewGroup tGroup = (ViewGroup) pView;
			for (int i = 0; i < tGroup.getChildCount(); i++) {
				final TextView tFound = findText(tGroup.getChildAt(i));
				if (tFound != null) {
					return tFound;
				}
			}
		}
		return null;
	}
}
