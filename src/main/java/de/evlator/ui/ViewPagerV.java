package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A vertical, circular pager (see {@link AbstractPagerView}): swiping up shows the next page,
 * down the previous one, and the last page is followed by the first.
 */
public class ViewPagerV extends AbstractPagerView {

	public interface OnPageChangedListener {
		/**
		 * @param pSelectedPage the selected page
		 * @param pPosition     where the pages stand, in pages (e.g. 2.5 halfway between 2 and 3)
		 * @param pSettled      true once the pages came to rest after paging
		 */
		void onPageChanged(int pSelectedPage, float pPosition, boolean pSettled);
	}

	public ViewPagerV(Context pContext) {
		this(pContext, null);
	}

	public ViewPagerV(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public ViewPagerV(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle, true, true);
	}

	public void setOnPageChangedListener(final OnPageChangedListener pListener) {
		setOnPagerMovedListener(pListener == null ? null : new OnPagerMovedListener() {
			@Override
			public void onPagerMoved(int pSelectedPage, float pPosition, boolean pSettled) {
				pListener.onPageChanged(pSelectedPage, pPosition, pSettled);
			}
		});
	}

	public void scrollToNext() {
		pageBy(1, true);
	}

	public void scrollToPrevious() {
		pageBy(-1, true);
	}
}
