/*
 * Draws a broadcast's people as two columns of name and role text straight onto a Canvas.
 * setBroadcast filters the people array, dropping or keeping "Idee" pairs by mode, counts lines
 * and sets visibility. calculate() lazily measures column widths and decides which entries fade
 * out through cached gradient shaders, and onDraw uses those results. While collapsed, at most
 * MAX_PERSONS array entries are drawn, with a " mehr" marker on the fifth row when more exist;
 * when expanded, a "weniger" marker follows the last row. Text sizes follow the global text scale,
 * which is observed only while the view is attached.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.IntSet;

import java.util.Arrays;

import evlator.klack.phone.R;

public class DetailPersonView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver {

	/**
	 * The role prefix ends in a non-breaking space, so it is never split from the role.
	 */
	private static final String STR_AS = "als\u00A0";

	// number of entries (name/role pairs) shown while collapsed
	private static final int MAX_PERSONS = 10;

	/**
	 * The broadcast's array, kept only for identity comparison with later broadcasts.
	 */
	private String[] aPinPersons;
	/**
	 * Filtered pairs actually drawn; null when nothing is left after filtering.
	 */
	private String[] aTmpPersons;
	private int aTmpLines;
	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintItalic;
	private float aLineHeight;
	private int aTextPadding;

	private int aTmpTextTop;
	/**
	 * -1 marks the measured layout as stale, so calculate() recomputes it on the next draw.
	 */
	private int aTmpTextWidth = -1;
	private int aTmpTextAsWidth;
	private Paint.FontMetrics aTmpMetrics = new Paint.FontMetrics();
	private Rect aTmpRect = new Rect();

	/**
	 * Array indices of names or roles too wide for their space, drawn with one of three fade
	 * shaders: names, roles, and the role beside " mehr".
	 */
	private IntSet aFade = new IntSet(0, 4);
	private Shader[] aFadeShader = new Shader[3];
	private float aTextShaderStrength;

	private boolean aTmpHasDirector;
	private boolean aTmpHasOthers;
	private boolean aTmpHasIdea;
	private Drawable aDrawableDirector;
	private int aDrawableTopShift;

	private boolean aCollapsed;
	private String aMoreSequence = " mehr";
	private String aLessSequence = "weniger";
	/**
	 * Negative until measured with the current text size.
	 */
	private float aTmpMoreSequenceWidth = -1f;
	private float aTmpLessSequenceWidth = -1f;

	private boolean aIdeaOnly = false;

	public DetailPersonView(final Context context) {
		this(context, null);
	}

	public DetailPersonView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public DetailPersonView(final Context context, final AttributeSet attrs, final int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public DetailPersonView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr);

		aTextPaintNormal = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(context, "verdana", Typeface.NORMAL));
		aTextPaintNormal.setColor(0xFF132D44);

		aTextPaintItalic = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintItalic.setTypeface(TypefaceCache.getAssetTypeface(context, "verdana", Typeface.ITALIC));
		aTextPaintItalic.setColor(0xFF132D44);

		// Gap after the name column, 13dp.
		aTextPadding = (int) (13 * getResources().getDisplayMetrics().density);

		aDrawableDirector = ContextCompat.getDrawable(context, R.drawable.ic_director);
		aDrawableDirector.setBounds(0, 0, aDrawableDirector.getIntrinsicWidth(), aDrawableDirector.getIntrinsicHeight());

		// Initial sizing; onAttachedToWindow repeats it in case the scale changed while detached.
		updateSizes(GlobalTextScaleService.getTextScale(context));

		aCollapsed = true;
		setVisibility(View.GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		GlobalTextScaleService.registerObserver(this);
		updateSizes(GlobalTextScaleService.getTextScale(getContext()));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		GlobalTextScaleService.unregisterObserver(this);
	}

	@Override
	public void onGlobalTextScaleChanged(float scale) {
		updateSizes(scale);
		// The new text size invalidates all cached widths.
		clearCalculated(false);
		requestLayout();
	}

	public void setIdeaOnly(boolean ideaOnly) {
		this.aIdeaOnly = ideaOnly;
	}

	private void clearCalculated(final boolean hard) {
		aTmpTextWidth = -1;
		aTmpMoreSequenceWidth = -1f;
		aTmpLessSequenceWidth = -1f;
	}

	private void updateSizes(float scale) {
		final float density = getResources().getDisplayMetrics().density;
		aTextPaintNormal.setTextSize(density * scale * 14);
		aTextPaintItalic.setTextSize(density * scale * 14);

		aTextShaderStrength = 20 * density * scale;

		// Line pitch is the font spacing plus 7dp scaled, so at scale 1 and density 2 it is the
		// spacing plus 14px.
		aLineHeight = aTextPaintNormal.getFontSpacing() + density * scale * 7;
		aTextPaintNormal.getFontMetrics(aTmpMetrics);

		clearCalculated(false);
	}

	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		aTextPaintNormal.getFontMetrics(aTmpMetrics);
		// Collapsed lists, or lists of up to 5 lines, reserve at most 5 lines; an expanded longer
		// list gets one extra line for "weniger", so 7 lines at 30px give 240px.
		int ll = (int) (aLineHeight * ((aCollapsed || aTmpLines <= 5) ? Math.min(5, aTmpLines) : aTmpLines + 1));
		// Subtracts the font bottom because the first baseline is placed from the text top, not
		// the line top.
		int height = (int) (ll + getPaddingTop() + getPaddingBottom() - aTmpMetrics.bottom);
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		case MeasureSpec.AT_MOST:
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			break;
		}
		setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec), height);

	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Shaders hold absolute x positions, so a width change forces them and the measurements to
		// be rebuilt.
		if (w != oldw) {
			aTmpTextWidth = -1;
			aFadeShader[0] = aFadeShader[1] = aFadeShader[2] = null;
		}
	}

	private void calculate() {
		if (aMoreSequence != null && aTmpMoreSequenceWidth < 0) {
			aTmpMoreSequenceWidth = aTextPaintNormal.measureText(aMoreSequence);
		}
		if (aLessSequence != null && aTmpLessSequenceWidth < 0) {
			aTmpLessSequenceWidth = aTextPaintNormal.measureText(aLessSequence);
		}

		if (aTmpTextWidth < 0) {
			// Names may take half the content width minus the column gap.
			int aAvailableWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2  - aTextPadding;

			aTextPaintItalic.getTextBounds(STR_AS, 0, STR_AS.length(), aTmpRect);
			// The prefix's measured bounds plus 4dp of spacing.
			aTmpTextAsWidth = (int) (aTmpRect.width() + 4 * getResources().getDisplayMetrics().density);

			boolean fadeNeeded = false;
			boolean fadeNeededMore = false;
			boolean fadeNeededAs = false;
			int mm = 0;
			final int m = aTmpPersons != null ? aTmpPersons.length : 0;
			int minTop = Integer.MAX_VALUE;
			aFade.clear();
			for (int i = 0; i < m; i += 2) {
				int top = 0;
				if (aTmpPersons[i] != null) {
					aTextPaintNormal.getTextBounds(aTmpPersons[i], 0, aTmpPersons[i].length(), aTmpRect);
					top = aTmpRect.top;
					int w = aTmpRect.width();
					// An overlong name caps the name column at the available width and is marked
					// to fade.
					if (w > aAvailableWidth) {
						mm = aAvailableWidth;
						fadeNeeded = true;
						aFade.add(i);
					}
					else if (mm < w) {
						mm = w;
					}
				}
				if (aTmpPersons[i + 1] != null) {
					aTextPaintNormal.getTextBounds(aTmpPersons[i + 1], 0, aTmpPersons[i + 1].length(), aTmpRect);
					if (top <= aTmpRect.top) {
						top = aTmpRect.top;
					}
					final int w = aTmpRect.width();
					// Index 9 is the fifth row's role; when collapsed with more than 10 entries,
					// that role must also leave room for " mehr" on the right.
					if (i + 1 == 9 && aCollapsed && aTmpMoreSequenceWidth > 0 && m > MAX_PERSONS && w > aAvailableWidth - aTmpTextAsWidth - aTmpMoreSequenceWidth) {
						fadeNeededMore = true;
						aFade.add(i + 1);
					}
					else if (w > aAvailableWidth - aTmpTextAsWidth) {
						fadeNeededAs = true;
						aFade.add(i + 1);
					}
				}
				// Only the first pair passes this check, since minTop no longer equals MAX_VALUE
				// afterwards.
				if (minTop == Integer.MAX_VALUE && minTop >= top) {
					minTop = top;
				}
			}

			aTextPaintNormal.getFontMetrics(aTmpMetrics);
			// The first row's bounds top is negative, so subtracting it puts the first baseline
			// just far enough down for the glyphs to clear the top padding.
			aTmpTextTop = getPaddingTop() - minTop;
			aTmpTextWidth = aTextPadding + mm;
			// Shifts the icon so its bottom sits at the font's descent below the baseline.
			aDrawableTopShift = (int) (aTmpMetrics.descent - aDrawableDirector.getIntrinsicHeight());
			if (fadeNeeded && aFadeShader[0] == null) {
				// Fades from full text colour to transparent over the last aTextShaderStrength
				// pixels before the end of the name column.
				aFadeShader[0] = new LinearGradient(getPaddingLeft() + mm - aTextShaderStrength, 0, getPaddingLeft() + mm, 0, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
			}

			if (fadeNeededAs && aFadeShader[1] == null) {
				aFadeShader[1] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight(), 0, getWidth() - getPaddingRight(), 0, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
			}

			if (fadeNeededMore && aFadeShader[2] == null) {
				aFadeShader[2] = new LinearGradient(getWidth() - aTextShaderStrength - getPaddingRight() - aTmpMoreSequenceWidth, 0, getWidth() - getPaddingRight() - aTmpMoreSequenceWidth, 0, 0xFF132D44, 0x00132D44, Shader.TileMode.CLAMP);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		calculate();

		// Positive once calculate() has measured, since it includes the column gap.
		if (aTmpTextWidth > 0) {
			int y = aTmpTextTop;
			int w = aTmpPersons.length;
			if (aCollapsed) {
				// Limits by array length, so at most 5 rows are drawn while collapsed.
				w = Math.min(MAX_PERSONS, w);
			}
			int x = getPaddingLeft(), xx;
			for (int i = 0; i < w; i += 2) {
				if (aTmpPersons[i] != null) {
					if (aFade.has(i)) {
						aTextPaintNormal.setShader(aFadeShader[0]);
					}
					canvas.drawText(aTmpPersons[i], x, y, aTextPaintNormal);
					aTextPaintNormal.setShader(null);
				}
				// Roles start after the name column plus its gap.
				xx = x + aTmpTextWidth;
				if (aTmpPersons[i + 1] != null) {
					// A director role gets the icon instead of the "als" prefix, but its text is
					// still drawn after it.
					if (TextUtils.equals(aTmpPersons[i + 1], "Regie")) {
						canvas.save();
						canvas.translate(xx, (float) aDrawableTopShift + y);
						aDrawableDirector.draw(canvas);
						canvas.restore();
					}
					else {
						canvas.drawText(STR_AS, xx, y, aTextPaintItalic);
					}

					xx = xx + aTmpTextAsWidth;

					if (aFade.has(i + 1)) {
						// Repeats calculate()'s test so the role beside " mehr" uses the shader
						// ending before the marker.
						if (i + 1 == 9 && aCollapsed && aTmpMoreSequenceWidth > 0 && aTmpPersons.length > MAX_PERSONS) {
							aTextPaintNormal.setShader(aFadeShader[2]);
						}
						else {
							aTextPaintNormal.setShader(aFadeShader[1]);
						}
						canvas.drawText(aTmpPersons[i + 1], xx, y, aTextPaintNormal);
						aTextPaintNormal.setShader(null);
					}
					else {
						aTextPaintNormal.setShader(null);
						canvas.drawText(aTmpPersons[i + 1], xx, y, aTextPaintNormal);
					}
				}
				// Draws the marker right-aligned on the fifth row in the highlight colour, then
				// restores the text colour.
				if (i + 1 == 9 && aCollapsed && aTmpMoreSequenceWidth > 0 && aTmpPersons.length > MAX_PERSONS) {
					aTextPaintNormal.setColor(0xFFD20059);
					canvas.drawText(aMoreSequence, getWidth() - getPaddingRight() - aTmpMoreSequenceWidth, y, aTextPaintNormal);
					aTextPaintNormal.setColor(0xFF132D44);
				}
				y += aLineHeight;
				x = getPaddingLeft();
			}
			// Drawn on the extra line that onMeasure reserves for expanded lists.
			if (!aCollapsed && aTmpLines > 5) {
				aTextPaintNormal.setShader(null);
				aTextPaintNormal.setColor(0xFFD20059);
				canvas.drawText(aLessSequence, getWidth() - getPaddingRight() - aTmpLessSequenceWidth, y, aTextPaintNormal);
				aTextPaintNormal.setColor(0xFF132D44);
			}
		}
	}

	public void setBroadcast(final BroadcastNG broadcast) {
		boolean needLayout = false, needInvalidate = false;
		if (broadcast == null) {
			if (aPinPersons != null) {
				aPinPersons = null;
				aTmpPersons = null;
				aTmpLines = 0;
				setVisibility(View.GONE);
				aTmpHasDirector = false;
				aTmpHasOthers = false;
			}
		}
		else {
			// Compared by reference, so the same array instance is not filtered again.
			if (aPinPersons != broadcast.persons) {
				aPinPersons = broadcast.persons;
				aTmpPersons = null;
				aTmpTextWidth = -1;
				needInvalidate = true;
			}
			if (needInvalidate) {
				String[] pin;
				int lines = 0;
				int limit = 0;

				aTmpHasDirector = false;
				aTmpHasOthers = false;
				aTmpHasIdea = false;
				if ((pin = aPinPersons) != null) {
					// Walks every pair from the last one backwards, so no "Idee" pair is left
					// behind in either list.
					for (int i = pin.length - 2; i >= 0; i-=2) {
						if (aIdeaOnly) {
							if(TextUtils.equals(pin[i + 1], "Idee")) {
								aTmpHasIdea = true;
								// In idea-only mode the role is cleared so that only the name is
								// drawn, on a copy so the broadcast's array is not altered.
								if (pin == aPinPersons) pin = aPinPersons.clone();
								// Clearing the role also means onDraw draws neither prefix nor
								// icon for it.
								pin[i + 1] = null;
								limit+=2;
							}
							else if (i + 2 < pin.length) {
								if (pin == aPinPersons) pin = aPinPersons.clone();
								// Removes a pair by shifting the tail left; the stale slots at the
								// end fall outside limit and are cut off below.
								System.arraycopy(pin, i + 2, pin, i, pin.length - i - 2);
							}
						}
						else {
							// Outside idea-only mode, pairs with role "Idee" are dropped and the
							// others counted.
							if (TextUtils.equals(pin[i + 1], "Idee")) {
								if (i + 2 < pin.length) {
									if (pin == aPinPersons) pin = aPinPersons.clone();
									System.arraycopy(pin, i + 2, pin, i, pin.length - i - 2);
								}
							}
							else if (TextUtils.equals(pin[i + 1], "Regie")) {
								aTmpHasDirector = true;
								limit+=2;
							}
							else if (pin[i] != null) {
								aTmpHasOthers = true;
								limit+=2;
							}
							else {
								limit+=2;
							}
						}
					}

					// limit is the number of kept array slots; for example 3 pairs with one "Idee"
					// give limit 4 and a copy of length 4.
					if (limit != 0 && limit != pin.length) {
						pin = Arrays.copyOf(pin, limit);
					}
					aTmpPersons = limit != 0 ? pin : null;
					lines = aTmpPersons != null ? aTmpPersons.length / 2 : 0;
				}
				if (aTmpLines != lines) {
					// Going from no lines to some shows the view, which schedules a layout on its
					// own; dropping to none hides it.
					if (aTmpLines == 0) {
						aTmpLines = lines;
						setVisibility(View.VISIBLE);
						return;
					}
					else {
						aTmpLines = lines;
						if (aTmpLines == 0) {
							setVisibility(View.GONE);
							return;
						}
					}
					needLayout = true;
				}
			}
		}
		if (needLayout) {
			requestLayout();
		}
		else if (needInvalidate) {
			invalidate();
		}
	}

	public boolean isCollapsed() {
		return aCollapsed;
	}

	public void setCollapsed(boolean aCollapsed) {
		if (this.aCollapsed != aCollapsed) {
			this.aCollapsed = aCollapsed;
			aTmpTextWidth = -1;
			if (getVisibility() == View.GONE) {
				return;
			}
			// With 10 or fewer entries the height is the same in both states, so a redraw
			// suffices.
			if (aTmpPersons != null && aTmpPersons.length > MAX_PERSONS) {
				requestLayout();
			}
		}

	}

	/**
	 * These flags reflect the last filtering; in idea-only mode only hasIdea can become true.
	 */
	public boolean hasDirector() {
		return aTmpHasDirector;
	}

	public boolean hasOthers() {
		return aTmpHasOthers;
	}

	public boolean hasIdea() {
		return aTmpHasIdea;
	}

}
