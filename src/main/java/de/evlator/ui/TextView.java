package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text size follows the global text scale ({@link GlobalTextScaleService})
 * while it is attached: the size set on it is the size at scale 1.
 */
public class TextView extends AppCompatTextView implements GlobalTextScaleService.IGlobalTextScaleObserver {

	/** Text size in pixels at scale 1 */
	private float aBaseTextSize;
	private float aScale = 1f;

	public TextView(Context pContext) {
		this(pContext, null);
	}

	public TextView(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, android.R.attr.textViewStyle);
	}

	public TextView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		aBaseTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int pUnit, float pSize) {
		aBaseTextSize = TypedValue.applyDimension(pUnit, pSize, getResources().getDisplayMetrics());
		// aScale is still 0 when the super constructor calls this
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aBaseTextSize * (aScale > 0 ? aScale : 1f));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		GlobalTextScaleService.registerObserver(this);
		onGlobalTextScaleChanged(GlobalTextScaleService.getTextScale(getContext()));
	}

	@Override
	protected void onDetachedFromWindow() {
		GlobalTextScaleService.unregisterObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onGlobalTextScaleChanged(float pScale) {
		if (aScale != pScale) {
			aScale = pScale;
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aBaseTextSize * aScale);
		}
	}
}
