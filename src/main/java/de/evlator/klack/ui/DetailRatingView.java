/*
 * Draws labelled rating bars for a broadcast, two per line, plus an optional extra row labelled
 * "Wertung" with a drawable whose level comes from the low three bits of the broadcast flags.
 * setBroadcast stores the data, counts the lines, and then either toggles visibility, requests
 * layout or invalidates. onMeasure turns the line count into a height. onDraw calls calculate,
 * which caches the text column, baseline and bar sizes until aTmpTextWidth is set back to -1. The
 * text size follows the global text scale, which the view observes only while it is attached to a
 * window.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastReceiver;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;

import evlator.klack.phone.R;

/**
 * View, um die Wertungen (Pins) anzuzeigen.
 *
 */
public class DetailRatingView extends View implements GlobalTextScaleService.IGlobalTextScaleObserver, IBroadcastReceiver {

    /**
     * Label of the extra rating row; when that row is shown, its bounds also count toward the
     * shared text column width.
     */
    private static final String STR_RATING = "Wertung";


    /**
     * Width of each bar in pixels, derived from the view width in calculate.
     */
    private int aTmpRatingWidth;
    /**
     * Width of the text column including aTextPadding; -1 means every cached measure is stale and
     * calculate must rebuild them.
     */
    private int aTmpTextWidth;

    /**
     * Bar height, slightly less than the tallest glyph above the baseline.
     */
    private int aTmpRatingHeight;
    /**
     * Baseline of the first line, chosen so the tallest glyph touches the top padding.
     */
    private int aTmpTextTop;

    /**
     * Labels of the pin ratings; aPinRatings must have at least as many entries, because onDraw
     * indexes it in parallel.
     */
    private String[] aPinStrings;
    private byte[] aPinRatings;
    /**
     * Low three bits of the broadcast flags (0 to 7); 0 means the extra row is not shown.
     */
    private byte aPinRating;

    private TextPaint aTextPaintNormal;
    private Drawable aDrawExtraRating;
    private Paint.FontMetrics aTmpMetrics = new Paint.FontMetrics();
    private Rect aTmpRect = new Rect();

    private float aLineHeight;
    /**
     * Line count set by setBroadcast; 0 means the view is GONE.
     */
    private int aTmpLines;
    private int aRatingStrokeWidth;
    private int aCenterPadding;
    private int aTextPadding;


    public DetailRatingView(final Context ctx) {
        this(ctx, null);
    }

    public DetailRatingView(final Context ctx, final AttributeSet attrs) {
        this(ctx, attrs, android.R.attr.textViewStyle);
    }

    public DetailRatingView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        super(ctx, attrs, defStyle);
        initialize(ctx, attrs, defStyle, 0);
    }

    public DetailRatingView(final Context ctx, final AttributeSet attrs, final int defStyle, final int defStyleResourceId) {
        super(ctx, attrs, defStyle, defStyleResourceId);
        initialize(ctx, attrs, defStyle, defStyleResourceId);
    }

    private void initialize(final Context ctx, final AttributeSet attrs, final int defStyle, final int defStyleResourceId) {
        aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(ctx, "verdana", Typeface.NORMAL));
        aTextPaintNormal.setColor(0xff132d44);
        aDrawExtraRating = ContextCompat.getDrawable(ctx, R.drawable.ic_rating_12dp);

        final float dm = getResources().getDisplayMetrics().density;
        aCenterPadding = (int)(12 * dm);
        aTextPadding = (int)(8 * dm);
        // Frame thickness of about 2/3 dp, never below one pixel.
        aRatingStrokeWidth = Math.max(1, (int)(0.66666667f * dm));
        // Sizes the text before the first measure, so onMeasure has a valid line height.
        updateSizes(GlobalTextScaleService.getTextScale(ctx));

        // initial state
        setVisibility(View.GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registers only while attached, then rereads the scale because it may have changed while
        // the view was detached.
        GlobalTextScaleService.registerObserver(this);
        updateSizes(GlobalTextScaleService.getTextScale(getContext()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        GlobalTextScaleService.unregisterObserver(this);
    }

    @Override
    public void onGlobalTextScaleChanged(final float scale) {
        updateSizes(scale);
        // The line height feeds the measured height, so a scale change needs a new layout and not
        // just a redraw.
        clearCalculated(false);
        requestLayout();
    }

    /**
     * Only resets aTmpTextWidth, which calculate uses as the flag to recompute every cached
     * measure.
     */
    private void clearCalculated(final boolean text) {
        aTmpTextWidth = -1;
    }

    private void updateSizes(final float scale) {
        final float dm = getResources().getDisplayMetrics().density;
        // 14dp scaled by the global factor; for example, density 2 and scale 1.5 give 42px.
        aTextPaintNormal.setTextSize(14 * dm * scale);
        // Line pitch is the font spacing plus 3dp of scaled extra space.
        aLineHeight = aTextPaintNormal.getFontSpacing() + 3 * dm * scale;

        clearCalculated(false);
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // compute the height according to aTmpLines
        aTextPaintNormal.getFontMetrics(aTmpMetrics);
        // Line height times line count plus vertical padding, minus the font's bottom metric, so
        // there is no descent allowance below the last line.
        final float height = (int)(aLineHeight * aTmpLines) + getPaddingTop() + getPaddingBottom() - aTmpMetrics.bottom;

        // layout attributes
        int measuredHeight = 0;
        switch (MeasureSpec.getMode(heightSpec)) {
            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min((int)height, MeasureSpec.getSize(heightSpec));
                break;

            case MeasureSpec.EXACTLY:
                measuredHeight = MeasureSpec.getSize(heightSpec);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                measuredHeight = (int)height;
                break;
        }

        // set result
        setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), widthSpec), measuredHeight);
    }

    @Override
    protected void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        aTmpTextWidth = -1;
    }

    private void calculate() {
        // compute text measures when invalid
        if (aTmpTextWidth < 0) {
            // Tracks the most negative bounds top, which is the highest glyph above the baseline,
            // across every label.
            int top = Integer.MAX_VALUE;
            int width = 0;

            // take rating into account
            if (aPinRating > 0) {
                aTextPaintNormal.getTextBounds(STR_RATING, 0, STR_RATING.length(), aTmpRect);
                top = Math.min(top, aTmpRect.top);
                width = Math.max(width, aTmpRect.width());
            }

            // take pin ratings into account
            final int count = (aPinStrings != null) ? (aPinStrings.length) : (0);
            for (int i = 0; i < count; i++) {
                aTextPaintNormal.getTextBounds(aPinStrings[i], 0, aPinStrings[i].length(), aTmpRect);
                // Every pin string can raise the top and widen the text column.
                top = Math.min(top, aTmpRect.top);
                width = Math.max(width, aTmpRect.width());
            }

            // get text top
            aTextPaintNormal.getFontMetrics(aTmpMetrics);
            // top is negative, so subtracting it pushes the baseline down by the ascent of the
            // tallest glyph.
            aTmpTextTop = getPaddingTop() - top;

            // get text width
            aTmpTextWidth = width + aTextPadding;

            // get rating height
            aTmpRatingHeight = (int)(-top - getResources().getDisplayMetrics().density * 1.3333334f * GlobalTextScaleService.getTextScale(getContext()));
            // Halves the width left after the padding, the centre gap, two text paddings and two
            // text columns; for example (1000 - 24 - 32 - 400) / 2 = 272 with aCenterPadding 24,
            // aTextPadding 16 and aTmpTextWidth 200.
            aTmpRatingWidth = (getWidth() - getPaddingLeft() - getPaddingRight() - aCenterPadding - 2 * aTextPadding - 2 * aTmpTextWidth) / 2;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // compute measures
        calculate();
        final int left = getPaddingLeft();
        // The right column starts so that its bar ends exactly at the right padding edge.
        final int right = getWidth() - getPaddingRight() - aTmpRatingWidth - aTmpTextWidth;

        // ...draw the text
        int len = 0;
        if (aPinRating > 0) {
            canvas.drawText(STR_RATING, left, aTmpTextTop, aTextPaintNormal);
            canvas.save();
            // Places the drawable after the text column with its bottom on the baseline; this
            // relies on the bounds set in setBroadcast.
            canvas.translate(aTmpTextWidth + left, aTmpTextTop - aDrawExtraRating.getBounds().height());
            aDrawExtraRating.draw(canvas);
            canvas.restore();
            len = 1;
        }

        // pin ratings, two per line
        int i = 0, line = 0;
        if (aPinStrings != null) for (int len1 = aPinStrings.length; i < len1; i++) {
            final int x = (len == 0) ? (left) : (right);
            final int y = (int) (aTmpTextTop + aLineHeight * line);
            canvas.drawText(aPinStrings[i], x, y, aTextPaintNormal);

            // rating bar: frame, white inside, filled part
            final int x1 = x + aTmpTextWidth;
            canvas.save();
            // The outer clip is filled with the frame colour; a nested clip inset by the stroke
            // width is then painted white.
            canvas.clipRect(x1, y - aTmpRatingHeight, x1 + aTmpRatingWidth, y);
            canvas.drawColor(0xffc6ccd1);
            canvas.save();
            canvas.clipRect(x1 + aRatingStrokeWidth, y - aTmpRatingHeight + aRatingStrokeWidth,
                    x1 + aTmpRatingWidth - aRatingStrokeWidth, y - aRatingStrokeWidth);
            canvas.drawColor(0xffffffff);
            canvas.restore();
            // After the inner restore, the fill is clipped to the share value/3 of the bar width;
            // for example, a rating of 2 fills 2/3.
            canvas.clipRect(x1, y - aTmpRatingHeight, x1 + aTmpRatingWidth * (aPinRatings[i] / 3.0f), y);
            canvas.drawColor(0xff132d44);
            canvas.restore();

            // After two entries the layout moves to the next line and back to the left column.
            if (++len == 2) { line++; len = 0; }
        }
    }

    @Override
    public void setBroadcast(final BroadcastNG show) {
        // A stream broadcast is handled like null and clears the view.
        if ((show != null) && !show.isStreamBroadcast()) {
            boolean doInvalidate = false;

            // pin rating exact?
            if (aPinRating != (byte)(show.flags & 7)) {
                aPinRating = (byte)(show.flags & 7);
                // Sets the level to the raw rating; the intrinsic bounds let onDraw read the
                // drawable height.
                aDrawExtraRating.setLevel(aPinRating);
                aDrawExtraRating.setBounds(0, 0, aDrawExtraRating.getIntrinsicWidth(), aDrawExtraRating.getIntrinsicHeight());
                aTmpTextWidth = -1;
                doInvalidate = true;
            }

            // pin ratings?
            if (aPinStrings != show.ratingsStr) {
                aPinStrings = show.ratingsStr;
                aPinRatings = show.ratingsInt;
                aTmpTextWidth = -1;
                doInvalidate = true;
            }

            // did something change that influences our height?
            if (doInvalidate) {
                int lines = 0;
                if (aPinRating > 0) {
                    lines = 1 + (show.ratingsStr != null ? (show.ratingsStr.length / 2) : (0));
                } else {
                    // Without the extra row, labels fill lines in pairs: 3 labels give 1 + 1 = 2
                    // lines.
                    lines = show.ratingsStr != null ? ((show.ratingsStr.length / 2) + (show.ratingsStr.length % 2)) : (0);
                }

                if (aTmpLines != lines) {
                    // Becoming VISIBLE from GONE triggers its own layout, so no explicit request
                    // is needed.
                    if (aTmpLines == 0) {
                        aTmpLines = lines;
                        setVisibility(View.VISIBLE);
                        return;
                    }

                    aTmpLines = lines;
                    if (aTmpLines == 0) {
                        setVisibility(View.GONE);
                        return;
                    }

                    // A different non-zero line count changes the measured height, which needs a
                    // layout pass.
                    requestLayout();
                    return;
                }
            }

            // just invalidate if the height stayed the same
            if (doInvalidate) {
                invalidate();
            }

        } else {
            // Clears only when data is present, so repeated null or stream broadcasts do nothing.
            if ((aPinStrings != null) || (aPinRating != 0)) {
                aPinStrings = null;
                aPinRatings = null;
                aPinRating = 0;
                aTmpLines = 0;
                aTmpTextWidth = -1;
                setVisibility(View.GONE);
            }
        }
    }

}
