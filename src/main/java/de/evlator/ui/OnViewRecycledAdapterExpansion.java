package de.evlator.ui;

import android.view.View;

/**
 * An adapter that wants to know when a view it handed out is taken off screen for reuse, so it
 * can release what the view holds (images, listeners). Called by the pagers of this package.
 */
public interface OnViewRecycledAdapterExpansion {

	void onViewRecycled(View pViewRecycled);
}
