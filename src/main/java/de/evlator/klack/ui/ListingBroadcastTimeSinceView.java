/*
 * Draws a centered "minutes since start" label over a filled background for a broadcast that is
 * currently running. Start and end come in through the IBroadcastReceiver setBroadcast callback.
 * Each draw checks them against HttpClient's server time. The view then schedules its next redraw
 * for the next whole minute counted from the start, so the label ticks exactly as its value
 * changes.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastReceiver;
import de.evlator.net.http.HttpClient;
import de.evlator.widget.util.TypefaceUtil;

import java.util.Locale;

public class ListingBroadcastTimeSinceView extends View implements IBroadcastReceiver
{

  private final TextPaint aTextPaint;

  private final Rect aRect;

  private int aPinTime = -1;

  private int aPinTimeEnd = -1;


  public ListingBroadcastTimeSinceView(Context context)
  {
    this(context, null);
  }

  public ListingBroadcastTimeSinceView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public ListingBroadcastTimeSinceView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    this(context, attrs, defStyleAttr, 0);
  }

  public ListingBroadcastTimeSinceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr);

    final float lScale = context.getResources().getDisplayMetrics().density;

    aTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG);
    // 11 density-independent units converted to pixels.
    aTextPaint.setTextSize(11.f * lScale);
    aTextPaint.setTypeface(TypefaceUtil.getTypeface(context, "verdana", 1424));
    aTextPaint.setColor(0xff132d44);

    aRect = new Rect();
  }

  @Override
  public void setBroadcast(BroadcastNG broadcast)
  {
    final int lTime = (broadcast == null) ? -1 : broadcast.time;

    boolean lInvalidate = false;

    if (aPinTime != lTime)
    {
      aPinTime = lTime;
      lInvalidate = true;
    }

    final int lTimeEnd = (broadcast == null) ? -1 : broadcast.timeEnd;
    if (aPinTimeEnd != lTimeEnd)
    {
      aPinTimeEnd = lTimeEnd;
      lInvalidate = true;
    }

    if (lInvalidate)
    {
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // Nothing is drawn without a start time.
    if (aPinTime < 0 || aPinTimeEnd < 0 && aPinTime >= aPinTimeEnd)
      return;

    final long lServerTime = HttpClient.getServerTime();
    // Without a known server time nothing is drawn and no redraw is scheduled.
    if (lServerTime <= 0)
    {
      return;
    }

    final int lTime = (int)(lServerTime / 1000);

    if (aPinTime > lTime)
    {
      // Before the start, the view wakes exactly at the start moment.
      postInvalidateDelayed((1000L * aPinTime) - lServerTime);
      return;
    }

    // After the end the view stays blank and stops rescheduling.
    if (aPinTimeEnd <= lTime)
    {
      return;
    }

    final int b = getWidth();
    final int h = getHeight();

    canvas.save();
    canvas.clipRect(0, 0, b, h);
    canvas.drawColor(0xffeaedef);
    canvas.restore();

    // Whole minutes elapsed, truncated: 185 seconds after the start shows 3.
    final String lText = String.format(Locale.GERMAN, "seit %d Min.", (lTime - aPinTime) / 60);
    aTextPaint.getTextBounds(lText, 0, lText.length(), aRect);
    // Centers the text's bounds; subtracting aRect.top, which is negative above the baseline,
    // turns the top of the bounds into a baseline y.
    canvas.drawText(lText, (b - aRect.width()) / 2.f, ((h - aRect.height()) / 2.f) - aRect.top, aTextPaint);

    // Waits until the elapsed time reaches the next whole minute: 185000 ms elapsed leaves 60000 -
    // 5000 = 55000 ms.
    postInvalidateDelayed(60000L - ((lServerTime - (1000L * aPinTime)) % 60000L));
  }

}
