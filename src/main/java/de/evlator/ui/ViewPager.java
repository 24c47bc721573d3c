package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A horizontal pager (see {@link AbstractPagerView}) that stops at the first and the last page.
 */
public class ViewPager extends AbstractPagerView {

	public ViewPager(Context pContext) {
		this(pContext, null);
	}

	public ViewPager(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public ViewPager(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle, false, false);
	}

	public void doPagingNext() {
		pageBy(1, true);
	}

	public void doPagingPrevious() {
		pageBy(-1, true);
	}
}
