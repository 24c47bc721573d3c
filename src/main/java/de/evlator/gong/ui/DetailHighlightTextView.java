/*
 * A text view that, when its text is taller than its content area, cuts drawing off after the last
 * line that fits fully. It then paints a label with an ellipsis and arrow image at the right end
 * of that line, over a solid or fading background. updateClip finds that line after measure,
 * layout and every setText, and onDraw uses it. The view can also scale its text size with an
 * app-wide text scale: it caches the unscaled pixel size and registers with the scale service only
 * while attached. It can also copy its own visibility to another view found by id among its
 * ancestors' descendants.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import de.evlator.gong.base.R;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

/**
 * Extension {@link android.widget.TextView} to support the trimmed text (and arrow image) and
 * visibility whose position can be overlapped be other views.
 */
public class DetailHighlightTextView extends AppCompatTextView implements GlobalTextScaleService.IGlobalTextScaleObserver {

    /**
     * Prebuilt single-line layout of the trailing label, created once in the constructor from the
     * paint and padding in effect then.
     */
    private final StaticLayout trimLayout;

    private Typeface trimTextTypeface;
    private ColorStateList trimTextColor;
    private int trimTextBackgroundColor;
    /**
     * Width in pixels of the gradient left of the label, 20dp times the global text scale; at 0 a
     * solid background block is drawn instead.
     */
    private int trimTextFadeStrength;
    /**
     * Built lazily in onDraw and cleared whenever the fade width changes or the view detaches.
     */
    private Shader trimTextFadeShader;

    /**
     * Unscaled text size in pixels; the shown size is this times globalTextScale.
     */
    private float textSizeCached;

    private String trimText;

    private boolean globalTextScaleAware;
    private float globalTextScale;

    /**
     * Id of a view that mirrors this view's visibility; NO_ID disables relaying.
     */
    private int relayVisibilityTarget = View.NO_ID;

    /**
     * Index of the last fully visible line, or -1 when no clipping and no label is needed.
     */
    private int clipTextLine = -1;

    public DetailHighlightTextView(Context context) {
        this(context, null);
    }

    public DetailHighlightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DetailHighlightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int textStyle = Typeface.NORMAL;
        String font = null;

        String trimFont = null;
        boolean trimFontCustom = false;

        // Only attributes actually set are visited via getIndex, so fields keep their defaults for
        // the others.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DetailHighlightTextView, defStyle, 0);
        for (int i = 0, count = a.getIndexCount(); i < count; i++) {
            int idx = a.getIndex(i);

            if (idx == R.styleable.DetailHighlightTextView_android_textStyle) {
                textStyle = a.getInt(idx, Typeface.NORMAL);
            } else if (idx == R.styleable.DetailHighlightTextView_customFont) {
                font = a.getString(idx);
            } else if (idx == R.styleable.DetailHighlightTextView_globalTextScaleAware) {
                globalTextScaleAware = a.getBoolean(idx, false);
            } else if (idx == R.styleable.DetailHighlightTextView_relayVisibilityTo) {
                relayVisibilityTarget = a.getResourceId(idx, View.NO_ID);
            } else if (idx == R.styleable.DetailHighlightTextView_trimCustomFont) {
                trimFontCustom = true;
                trimFont = a.getString(idx);
            } else if (idx == R.styleable.DetailHighlightTextView_trimTextColor) {
                trimTextColor = a.getColorStateList(idx);
            } else if (idx == R.styleable.DetailHighlightTextView_trimTextBackgroundColor) {
                trimTextBackgroundColor = a.getColor(idx, 0);
                // A fully transparent color counts as no background, which onDraw skips entirely.
                if ((trimTextBackgroundColor & 0xff000000) == 0) {
                    trimTextBackgroundColor = 0;
                }
            }
        }
        a.recycle();

        if ((font != null) && (font.length() > 0)) {
            Typeface tf = TypefaceCache.getAssetTypeface(context, font, textStyle);
            if (tf != null) {
                setTypeface(tf);
            }
        }

        // With trimCustomFont but an empty name, the label uses the view's own typeface, looked up
        // through the cache in normal style; any failed lookup also falls back to the view's
        // typeface.
        if (trimFontCustom) {
            if ((trimFont != null) && (trimFont.length() > 0)) {
                trimTextTypeface = TypefaceCache.getAssetTypeface(context, trimFont, Typeface.NORMAL);
            } else {
                trimTextTypeface = TypefaceCache.getAssetTypeface(context, getTypeface(), Typeface.NORMAL);
            }

            if (trimTextTypeface == null) {
                trimTextTypeface = getTypeface();
            }
        } else {
            trimTextTypeface = getTypeface();
        }

        {
            // Non-breaking spaces keep the label on one line. The ImageSpan below replaces the
            // final character with the arrow, and the bold span covers the ellipsis through the
            // text, leaving the outer spaces regular.
            SpannableStringBuilder sb = new SpannableStringBuilder("\u00A0\u2026\u00A0weiterlesen\u00A0\u00A0");
            sb.setSpan(new ImageSpan(getContext(), R.drawable.arrow_normal_white_small, ImageSpan.ALIGN_BASELINE), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new TypefaceSpan(TypefaceCache.getAssetTypeface(getContext(), trimTextTypeface, Typeface.BOLD)), 1, sb.length() - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            TextPaint textPaint = new TextPaint(getPaint());
            textPaint.setTypeface(trimTextTypeface);
            textPaint.setColor(0xffffffff);

            // The layout width is the label's natural width plus the right padding, so when drawn
            // flush with the view's right edge the label text stops at the padding.
            trimLayout = new StaticLayout(sb, textPaint, (int) (BoringLayout.getDesiredWidth(sb, textPaint) + getPaddingRight()), Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
        }

        ViewUtil.parseAttributes(this, attrs, defStyle);

        if (globalTextScaleAware) {
            textSizeCached = getTextSize();
            updateGlobalScaledTextSize();
        } else {
            // Without text scaling the fade width is 20dp, e.g. density 2 gives 40 px.
            trimTextFadeStrength = (int) (getResources().getDisplayMetrics().density * 20);
        }
    }

    public boolean isGlobalTextScaleAware() {
        return globalTextScaleAware;
    }

    /**
     * Registration is tied to the attached state, matching onAttachedToWindow and
     * onDetachedFromWindow, so observers stay paired with unregistration.
     */
    public void setGlobalTextScaleAware(boolean newValue) {
        if (globalTextScaleAware != newValue) {
            globalTextScaleAware = newValue;

            // cache the unscaled text size
            if (globalTextScaleAware) {
                textSizeCached = getTextSize();
                if (ViewCompat.isAttachedToWindow(this)) {
                    GlobalTextScaleService.registerObserver(this);
                    globalTextScale = GlobalTextScaleService.getTextScale(getContext());
                    updateGlobalScaledTextSize();
                }
            } else {
                // Turning scaling off resets the scale to 1 and reapplies the cached size,
                // restoring the unscaled text.
                globalTextScale = 1f;
                if (ViewCompat.isAttachedToWindow(this)) {
                    GlobalTextScaleService.unregisterObserver(this);
                }
                updateGlobalScaledTextSize();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // register for changes in global text scale
        if (globalTextScaleAware) {
            GlobalTextScaleService.registerObserver(this);
            globalTextScale = GlobalTextScaleService.getTextScale(getContext());
            updateGlobalScaledTextSize();
        }

        relayVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // unregister from changes in global text scale
        if (globalTextScaleAware) {
            GlobalTextScaleService.unregisterObserver(this);
        }

        // Dropped so it is rebuilt on the next draw.
        trimTextFadeShader = null;
    }

    @Override
    public void onGlobalTextScaleChanged(float newScale) {
        globalTextScale = newScale;
        if (globalTextScaleAware) {
            updateGlobalScaledTextSize();
        }
    }

    /**
     * When scaling is on, any unit is converted to pixels and cached unscaled, e.g. 16sp at
     * scaledDensity 2 caches 32 px and at scale 1.5 sets 48 px.
     */
    @Override
    public void setTextSize(int unit, float size) {
        if (globalTextScaleAware) {
            Context c = getContext();
            Resources r = (c == null) ? Resources.getSystem() : c.getResources();

            textSizeCached = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
            size = globalTextScale * textSizeCached;
            unit = TypedValue.COMPLEX_UNIT_PX;
        }

        super.setTextSize(unit, size);
    }

    private void updateGlobalScaledTextSize() {
        int c = trimTextFadeStrength;
        // E.g. scale 1.5 and density 2 give 60 px; the shader is rebuilt only if this differs from
        // before.
        trimTextFadeStrength = (int) (globalTextScale * 20 * getResources().getDisplayMetrics().density);
        if (c != trimTextFadeStrength) {
            trimTextFadeShader = null;
        }

        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCached * globalTextScale);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        relayVisibility();
    }

    /**
     * Walks up the ancestors and searches each one's subtree for the target id; the first match
     * gets this view's visibility and the walk stops.
     */
    private void relayVisibility() {
        // relay visibility changes to given target
        if (relayVisibilityTarget != View.NO_ID) {
            int vis = getVisibility();

            for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof View) {
                    View view = ((View) parent).findViewById(relayVisibilityTarget);
                    if (view != null) {
                        view.setVisibility(vis);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateClip();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateClip();
    }

    /**
     * Reset first so a short text shows no label. If the whole layout fits, or not even the first
     * line fits, clipTextLine stays -1.
     */
    private void updateClip() {
        clipTextLine = -1;

        Layout layout = getLayout();
        if (layout != null) {
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

            // find the last line that still fits completely
            if (layout.getHeight() > height) {
                for (int i = layout.getLineCount() - 1; i >= 0; --i) {
                    if (layout.getLineBottom(i) <= height) {
                        clipTextLine = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        updateClip();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if ((clipTextLine >= 0) && (layout != null)) {
            canvas.save();
            // Text below the last fully visible line is cut off; the clip is offset by the top
            // padding because layout coordinates exclude it.
            canvas.clipRect(0, 0, getWidth(), layout.getLineBottom(clipTextLine) + getPaddingTop());
            super.onDraw(canvas);

            if (trimTextBackgroundColor != 0) {
                if (trimTextFadeStrength > 0) {
                    TextPaint paint = trimLayout.getPaint();

                    if (trimTextFadeShader == null) {
                        // Runs from the background color at zero alpha to the full color across
                        // the fade width; CLAMP keeps the full color beyond it, under the label.
                        trimTextFadeShader = new LinearGradient(0f, 0f, trimTextFadeStrength, 0f, 0xffffff & trimTextBackgroundColor, trimTextBackgroundColor, Shader.TileMode.CLAMP);
                    }

                    Shader oldShader = paint.getShader();
                    paint.setShader(trimTextFadeShader);

                    canvas.save();
                    // The background spans from the fade start to the right edge, from the clipped
                    // line's top down to the view's bottom.
                    canvas.clipRect(getWidth() - trimLayout.getWidth() - trimTextFadeStrength, layout.getLineTop(clipTextLine) + getPaddingTop(), getWidth(), getHeight());
                    // Shifts the origin so the gradient, defined from x = 0, starts at the left
                    // end of the fade area.
                    canvas.translate(getWidth() - trimLayout.getWidth() - trimTextFadeStrength, 0f);
                    canvas.drawPaint(paint);
                    canvas.restore();

                    paint.setShader(oldShader);
                } else {
                    canvas.save();
                    canvas.clipRect(getWidth() - trimLayout.getWidth(), layout.getLineTop(clipTextLine) + getPaddingTop(), getWidth(), getHeight());
                    canvas.drawColor(trimTextBackgroundColor);
                    canvas.restore();
                }
            }

            if (trimTextColor != null) {
                // Picks the label color for the current drawable state, e.g. pressed; otherwise
                // the label keeps the white set in the constructor.
                trimLayout.getPaint().setColor(trimTextColor.getColorForState(getDrawableState(), trimTextColor.getDefaultColor()));
            }

            // Places the label flush right and aligns its baseline with the baseline of the
            // clipped line.
            canvas.translate(getWidth() - trimLayout.getWidth(), layout.getLineBaseline(clipTextLine) - trimLayout.getLineBaseline(0) + getPaddingTop());
            trimLayout.draw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
    }

    /**
     * Forces a redraw because the label color depends on drawable state and is only applied in
     * onDraw.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        ViewCompat.postInvalidateOnAnimation(this);
    }

}
