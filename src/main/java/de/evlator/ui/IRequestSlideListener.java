package de.evlator.ui;

import android.view.View;

/**
 * Asked by an item that wants its list to slide on to the next item.
 */
public interface IRequestSlideListener {

	void onRequestSlideNext(View pView);
}
