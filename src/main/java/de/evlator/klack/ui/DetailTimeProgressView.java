/*
 * Shows how far the current broadcast has progressed by comparing the server time with its start
 * and end, given in seconds. A grey top line, a light track, a coloured filled part and a "seit N
 * Minuten" caption are drawn. setBroadcast stores the times and either shows the view or posts
 * aCallbackShow for the start. onDraw reschedules itself until the end and then hides the view.
 * The overridden setVisibility refuses to show the view outside the running window. All instances
 * share one paint and padding through a static weak reference.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastReceiver;
import de.evlator.net.http.HttpClient;
import de.evlator.ui.util.TypefaceCache;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * View, um den Fortschritt der laufenden Sendung anzuzeigen.
 *
 */
public class DetailTimeProgressView extends View implements IBroadcastReceiver {


    /** Für die gemeinsame Verwendung innerhalb der Detail-Ansicht. */
    private static class SharedTools {
        /**
         * Text size and padding are fixed in dp and taken from the context of the instance that
         * created them.
         */
        TextPaint paint;
        Rect rect = new Rect();

        int padding;
    }
    /**
     * The tools stay shared while any instance holds them strongly and can be collected once none
     * does.
     */
    private static WeakReference<SharedTools> sSharedToolsStash;


    /**
     * Start of the broadcast in seconds; 0 means no broadcast.
     */
    private long aPinTime;
    private long aPinTimeEnd;

    private SharedTools aTools;

    /**
     * Posted by setBroadcast to show the view at start time; setVisibility checks the time again
     * when it runs.
     */
    private Runnable aCallbackShow = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.VISIBLE);
        }
    };


    public DetailTimeProgressView(final Context ctx) {
        this(ctx, null);
    }

    public DetailTimeProgressView(final Context ctx, final AttributeSet attrs) {
        this(ctx, attrs, android.R.attr.textViewStyle);
    }

    public DetailTimeProgressView(final Context ctx, final AttributeSet attrs, final int defStyle) {
        this(ctx, attrs, defStyle, 0);
    }

    public DetailTimeProgressView(final Context ctx, final AttributeSet attrs, final int defStyle, final int defStyleResourceId) {
        super(ctx, attrs, defStyle);

        // reuse the shared tools if still alive
        if (sSharedToolsStash != null) {
            aTools = sSharedToolsStash.get();
        }
        if (aTools == null) {
            // Creates and publishes new tools when none exist yet or the previous ones were
            // collected.
            sSharedToolsStash = new WeakReference<>(aTools = new SharedTools());
            final float dm = ctx.getResources().getDisplayMetrics().density;
            aTools.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
            aTools.paint.setTypeface(TypefaceCache.getAssetTypeface(ctx, "verdana", Typeface.NORMAL));
            aTools.paint.setTextSize(11 * dm);
            aTools.padding = (int)(3 * dm);
        }

        // initial state
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // onDraw centres one line of text in the height, with the padding above and below it
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(aTools.paint.getFontMetricsInt(null) + 2 * aTools.padding, heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if ((width <= 0) || (height <= 0)) return;

        // context?
        final long time = HttpClient.getServerTime();
        final int stamp = (int)(time / 1000);
        // Hides the view once the broadcast has ended, or if its times were cleared; this also
        // ends the redraw chain below.
        if ((aPinTime == 0) || (aPinTimeEnd == 0) || (aPinTime > stamp) || (aPinTimeEnd <= stamp)) {
            setVisibility(View.GONE);
            return;
        }

        // shared tools stuff
        final SharedTools t = aTools;

        // draw the inactive part of the progress view
        final int top = Math.max(1, (int)(0.75f * getResources().getDisplayMetrics().density));
        canvas.save();
        canvas.clipRect(0, 0, width, top);
        canvas.drawColor(0xffbababa);
        canvas.restore();
        canvas.save();
        canvas.clipRect(0, top, width, height);
        canvas.drawColor(0xffe9edf0);
        canvas.restore();

        // compute progress measures
        canvas.save();
        // The filled width is the elapsed share of the width; for example, start 1000, end 4600,
        // now 1900 and width 720 give 900/3600 × 720 = 180px.
        final int progress = (int)((float)(stamp - aPinTime) / (float)(aPinTimeEnd - aPinTime) * (float)(width));
        canvas.clipRect(0, 0, progress, height);
        canvas.drawColor(0xffd20059);
        canvas.restore();

        // draw the time light text
        final String text = String.format(Locale.GERMAN, "seit %d Minuten", (stamp - aPinTime) / 60);
        t.paint.getTextBounds(text, 0, text.length(), t.rect);
        // If the caption plus padding on both sides would overflow to the right, it is drawn in
        // white inside the filled part, ending one padding before the progress edge and centred
        // below the separator.
        if (progress + 2 * t.padding + t.rect.width() > width) {
            // half-hidden progress?
            t.paint.setColor(0xffffffff);
            canvas.drawText(text, progress - t.rect.width() - t.padding + t.rect.left, top + ((height - top - t.rect.height()) / 2 - t.rect.top), t.paint);
        } else {
            // default location
            t.paint.setColor(0xffd20059);
            canvas.drawText(text, progress + t.padding + t.rect.left, (height - t.rect.height()) / 2 - t.rect.top, t.paint);
        }

        // ticker
        final long interval = Math.min(60000 - (time % 60000), 1000 * (aPinTimeEnd - aPinTime) / width);
        postInvalidateDelayed(interval);
    }

    @Override
    public void setBroadcast(final BroadcastNG show) {
        if (show != null) {

            // Only reacts when a time changed, so repeated equal broadcasts keep any pending show
            // callback.
            if ((aPinTime != show.time) || (aPinTimeEnd != show.timeEnd)) {
                removeCallbacks(aCallbackShow);

                // layout?
                aPinTime = show.time;
                aPinTimeEnd = show.timeEnd;
                if (aPinTime != 0) {
                    final long time = HttpClient.getServerTime();
                    // Compares whole server seconds with the start; before the start the view
                    // waits, hidden, for the exact difference in milliseconds.
                    if ((int)(time / 1000) < aPinTime) {
                        // show when the broadcast starts
                        setVisibility(View.GONE);
                        postDelayed(aCallbackShow, aPinTime * 1000 - time);
                    } else {
                        setVisibility(View.VISIBLE);
                        invalidate();
                    }

                } else {
                    setVisibility(View.GONE);
                }
            }

        } else if ((aPinTime != 0) || (aPinTimeEnd != 0)) {
            aPinTime = 0;
            aPinTimeEnd = 0;
            removeCallbacks(aCallbackShow);
            setVisibility(View.GONE);
        }
    }


    @Override
    public void setVisibility(int visibility) {
        // only visible while the broadcast is running
        if (visibility != View.GONE) {
            // Any request other than GONE is downgraded unless the start and end are set, ordered,
            // and the current server second lies between them.
            if ((aPinTime == 0) || (aPinTimeEnd == 0) || (aPinTimeEnd <= aPinTime)) {
                visibility = View.GONE;
            } else {
                final int stamp = (int)(HttpClient.getServerTime() / 1000);
                if ((aPinTime > stamp) || (aPinTimeEnd <= stamp)) {
                    visibility = View.GONE;
                }
            }
        }

        super.setVisibility(visibility);
    }

}
