/*
 * Draws the ad's title and source name straight onto the canvas with bold paints instead of using
 * child TextViews. update() stores new strings and clears the matching cached TextStruct, and
 * onDraw rebuilds a missing struct, or one whose line count is negative, at the current width
 * before drawing it. Width changes and detachment clear both caches, so the text is laid out again
 * on the next draw.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.ads.OutbrainAdData;
import de.evlator.ui.util.TextStruct;
import de.evlator.ui.util.TypefaceCache;

public class OutbrainNativeAdViewListingInfo extends View {

    private final TextPaint aPaintGeneral, aPaintTitle;
    /**
     * Offsets from the view's top and a fade length, in dp scaled by density. Example at density
     * 2: the header sits at 34px, the title at 74px, and the fade is 40px.
     */
    private final float aFadeStrength, aBaselineHeader, aBaselineTitle;
    /**
     * Each pad is 7dp, rounded to the nearest pixel, plus the view's own padding on that side.
     * Example at density 2 with zero padding: 14.5 truncates to 14px.
     */
    private final int aPadLeft, aPadRight;
    private final Typeface aTypefaceBold;
    private TextStruct aTmpTitleStruct, aTmpBodyStruct;

    private String aPinTitle, aPinBody;

    public OutbrainNativeAdViewListingInfo(Context aContext) {
        this(aContext, null);
    }

    public OutbrainNativeAdViewListingInfo(Context aContext, AttributeSet aAttrs) {
        this(aContext, aAttrs, 0);
    }

    public OutbrainNativeAdViewListingInfo(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        this(aContext, aAttrs, aDefStyle, 0);
    }

    /**
     * The typeface and text sizes are fixed at construction: 11dp for the source name and 14dp for
     * the title.
     */
    public OutbrainNativeAdViewListingInfo(Context aContext, AttributeSet aAttrs, int aDefStyle, int aDefStyleRes) {
        super(aContext, aAttrs, aDefStyle);

        final Resources aRes = aContext.getResources();
        final float aDensity = aRes.getDisplayMetrics().density;

        aTypefaceBold = TypefaceCache.getAssetTypeface(aContext, "verdana", Typeface.BOLD);

        aPaintGeneral = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        aPaintGeneral.setTextSize(11f * aDensity);
        aPaintGeneral.setTypeface(aTypefaceBold);

        aPaintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        aPaintTitle.setTextSize(14f * aDensity);
        aPaintTitle.setTypeface(aTypefaceBold);
        aPaintTitle.setColor(0xff132d44);

        aBaselineHeader = (24 - 7) * aDensity;
        aBaselineTitle = 37 * aDensity;
        aPadLeft = getPaddingLeft() + (int) (7f * aDensity + .5f);
        aPadRight = (int) (7f * aDensity + .5f) + getPaddingRight();
        aFadeStrength = 20 * aDensity;
    }


    /**
     * Called by the parent listing view on each bind. It redraws only when a string changed, and
     * null data clears both strings so onDraw skips both sections.
     */
    void update(OutbrainAdData aAdData) {
        boolean aInvalidate = false;
        final String aNewTitle = aAdData == null ? null : aAdData.getContent();
        if (!TextUtils.equals(aPinTitle, aNewTitle)) {
            aPinTitle = aNewTitle;
            if (aTmpTitleStruct != null) aTmpTitleStruct.clear();
            aInvalidate = true;
        }

        final String aNewBody = aAdData == null ? null : aAdData.getSourceName();
        if (!TextUtils.equals(aPinBody, aNewBody)) {
            aPinBody = aNewBody;
            if (aTmpBodyStruct != null) aTmpBodyStruct.clear();
            aInvalidate = true;
        }

        if (aInvalidate) {
            invalidate();
        }
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) clearImmediate();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearImmediate();
    }

    private void clearImmediate() {
        if (aTmpTitleStruct != null) aTmpTitleStruct.clear();
        if (aTmpBodyStruct != null) aTmpBodyStruct.clear();
    }


    @Override
    protected void onDraw(Canvas aCanvas) {
        final int aW = getWidth();

        // title
        if (aPinTitle != null) {
            if (aTmpTitleStruct == null || aTmpTitleStruct.getLineCount() < 0) {
                if (aTmpTitleStruct == null) aTmpTitleStruct = new TextStruct();
                // The title layout is built with 3 as its line argument, while the body uses 1.
                aTmpTitleStruct.update(aPinTitle, aW - aPadLeft - aPadRight, 3, true, aFadeStrength, aPaintTitle);
            }

            aCanvas.save();
            aCanvas.translate(aPadLeft, aBaselineTitle);
            aTmpTitleStruct.drawText(aCanvas, 0, 0, -aPaintTitle.ascent() + aPaintTitle.descent(), aPaintTitle);
            aCanvas.restore();
        }

        // text
        if (aPinBody != null) {
            // The body paint's color is set only here, not in the constructor, so it has to be
            // applied before the layout is built and drawn.
            aPaintGeneral.setTypeface(aTypefaceBold);
            aPaintGeneral.setColor(0xff132d44);

            if (aTmpBodyStruct == null || aTmpBodyStruct.getLineCount() < 0) {
                if (aTmpBodyStruct == null) aTmpBodyStruct = new TextStruct();
                aTmpBodyStruct.update(aPinBody, aW - aPadLeft - aPadRight, 1, true, aFadeStrength, aPaintGeneral);
            }

            aCanvas.save();
            aCanvas.translate(aPadLeft, aBaselineHeader);
            aTmpBodyStruct.drawText(aCanvas, 0, 0, -aPaintGeneral.ascent() + aPaintGeneral.descent(), aPaintGeneral);
            aCanvas.restore();
        }
    }
}
