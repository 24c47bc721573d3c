package de.evlator.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * An adapter that supplies whole pages for a pager instead of list rows. The pagers of this
 * package use {@link #getPageView} in place of getView when their adapter implements it.
 */
public interface PageAdapter {

	/**
	 * @param pPosition  the page position
	 * @param pOldView   a page view to reuse, or null
	 * @param pParent    the pager
	 */
	View getPageView(int pPosition, View pOldView, ViewGroup pParent);
}
