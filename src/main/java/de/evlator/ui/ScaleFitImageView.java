package de.evlator.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that scales its image to fit, up as well as down, keeping the aspect ratio. With
 * adjustViewBounds the side that is not fixed (wrap_content) takes the size that matches the
 * image's aspect ratio, also when that is larger than the image (ImageView itself never scales
 * up there).
 */
public class ScaleFitImageView extends AppCompatImageView {

	private boolean aAdjustViewBounds;

	public ScaleFitImageView(Context pContext) {
		this(pContext, null);
	}

	public ScaleFitImageView(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public ScaleFitImageView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		setScaleType(ScaleType.FIT_CENTER);
	}

	@Override
	public void setAdjustViewBounds(boolean pAdjustViewBounds) {
		aAdjustViewBounds = pAdjustViewBounds;
		super.setAdjustViewBounds(pAdjustViewBounds);
	}

	@Override
	protected void onMeasure(int pWidthSpec, int pHeightSpec) {
		final Drawable tDrawable = getDrawable();
		final int tImageWidth = tDrawable == null ? 0 : tDrawable.getIntrinsicWidth();
		final int tImageHeight = tDrawable == null ? 0 : tDrawable.getIntrinsicHeight();
		final int tWidthMode = MeasureSpec.getMode(pWidthSpec);
		final int tHeightMode = MeasureSpec.getMode(pHeightSpec);
		if (!aAdjustViewBounds || tImageWidth <= 0 || tImageHeight <= 0
				|| (tWidthMode == MeasureSpec.EXACTLY) == (tHeightMode == MeasureSpec.EXACTLY)) {
			super.onMeasure(pWidthSpec, pHeightSpec);
			return;
		}
		final int tPadX = getPaddingLeft() + getPaddingRight();
		final int tPadY = getPaddingTop() + getPaddingBottom();
		if (tWidthMode == MeasureSpec.EXACTLY) {
			final int tWidth = MeasureSpec.getSize(pWidthSpec);
			int tHeight = Math.round((tWidth - tPadX) * (float) tImageHeight / tImageWidth) + tPadY;
			if (tHeightMode == MeasureSpec.AT_MOST) {
				tHeight = Math.min(tHeight, MeasureSpec.getSize(pHeightSpec));
			}
			setMeasuredDimension(tWidth, tHeight);
		} else {
			final int tHeight = MeasureSpec.getSize(pHeightSpec);
			int tWidth = Math.round((tHeight - tPadY) * (float) tImageWidth / tImageHeight) + tPadX;
			if (tWidthMode == MeasureSpec.AT_MOST) {
				tWidth = Math.min(tWidth, MeasureSpec.getSize(pWidthSpec));
			}
			setMeasuredDimension(tWidth, tHeight);
		}
	}
}
