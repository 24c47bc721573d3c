package de.evlator.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view for layouts; an AppCompat text view, so tints and compat text features work
 * on every API level.
 */
public class TextView extends AppCompatTextView {

	public TextView(Context pContext) {
		super(pContext);
	}

	public TextView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public TextView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
		super(pContext, pAttrs, pDefStyleAttr);
	}
}
