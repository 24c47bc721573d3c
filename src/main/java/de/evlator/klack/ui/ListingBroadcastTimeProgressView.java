/*
 * Draws a progress bar for a broadcast that is currently running. Start and end times in seconds
 * come from setBroadcast and are compared against HttpClient's server time in milliseconds. Each
 * draw fills the elapsed share of the width and schedules its own next redraw. While the broadcast
 * runs, it also sets the bottom padding of a linked image view. showTimeProgress applies the same
 * running test to any broadcast without a view.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.net.http.HttpClient;

public class ListingBroadcastTimeProgressView extends View
{

  /**
   * Broadcast start in seconds, -1 when there is no broadcast.
   */
  private int aPinTime = -1;

  private int aPinTimeEnd = -1;

  /**
   * Optional view whose bottom padding is set while the broadcast runs and reset to 0 otherwise.
   */
  private View aImageView;


  public ListingBroadcastTimeProgressView(Context context)
  {
    this(context, null);
  }

  public ListingBroadcastTimeProgressView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public ListingBroadcastTimeProgressView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    this(context, attrs, defStyleAttr, 0);
  }

  public ListingBroadcastTimeProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);

    if (aImageView != null)
    {
      final int lServerTime = (int)(HttpClient.getServerTime() / 1000);
      if (aPinTime >= 0 && (aPinTimeEnd >= 0 || aPinTime < aPinTimeEnd) && lServerTime > 0 && aPinTimeEnd > lServerTime && aPinTime <= lServerTime)
      {
        aImageView.setPadding(0, 0, 0, aImageView.getHeight() - getTop());
      }
      else
      {
        aImageView.setPadding(0, 0, 0, 0);
      }
    }
  }

  public void setBroadcast(BroadcastNG broadcast)
  {
    // Invalidates only when the start or the end actually changed.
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

  public static boolean showTimeProgress(BroadcastNG broadcast)
  {
    final int lTime = (broadcast == null) ? -1 : broadcast.time;
    final int lTimeEnd = (broadcast == null) ? -1 : broadcast.timeEnd;

    final int lServerTime = (int)(HttpClient.getServerTime() / 1000);
    // Running means the server time is known and start <= now < end, all in seconds.
    return lTime >= 0 && lServerTime > 0 && lTimeEnd > lServerTime && lTime <= lServerTime;
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    final int b = getWidth(), h = getHeight();
    // Nothing is drawn without a size or a start time.
    if (b <= 0 || h <= 0 || aPinTime < 0 || aPinTimeEnd < 0 && aPinTime >= aPinTimeEnd)
      return;

    final long lServerTime = HttpClient.getServerTime();
    if (lServerTime <= 0)
    {
      if (aImageView != null)
      {
        aImageView.setPadding(0, 0, 0, 0);
      }

      return;
    }

    final int lTime = (int)(lServerTime / 1000L);

    if (aPinTime > lTime)
    {
      if (aImageView != null)
      {
        aImageView.setPadding(0, 0, 0, 0);
      }

      // Before the start, the next redraw is scheduled for the start moment: start 1000 s at
      // server time 999400 ms waits 600 ms.
      postInvalidateDelayed(aPinTime * 1000L - lServerTime);
      return;
    }

    if (aPinTimeEnd <= lTime)
    {
      if (aImageView != null)
      {
        aImageView.setPadding(0, 0, 0, 0);
      }

      return;
    }

    if (aImageView != null)
    {
      aImageView.setPadding(0, 0, 0, aImageView.getHeight() - getTop());
    }

    final int d = aPinTime;
    int x = aPinTimeEnd;
    // Elapsed share in milliseconds: start 1000, end 4600, server time 2800000 ms and width 360
    // give 1800000 / 3600000 of the width, so x = 180.
    long lDistance = lServerTime - 1000L * d;
    x = (int)(b * lDistance / (1000L * (x - d)));

    canvas.save();
    canvas.clipRect(0, 0, b, h);
    canvas.drawColor(0xffffffff);
    canvas.restore();

    canvas.save();
    canvas.clipRect(0, 0, x, h);
    canvas.drawColor(0xffd20059);
    canvas.restore();

    // The next redraw comes at the earlier of the next full minute or the time one pixel takes: in
    // the example that is min(20000, 3600000 / 360 = 10000) = 10000 ms.
    long lDiff = (60 * 1000L) - (lServerTime % (60 * 1000L));
    lDistance = (1000L * (aPinTimeEnd - aPinTime)) / b;
    postInvalidateDelayed(Math.min(lDiff, lDistance));

  }

  public void setImageView(View imageTo)
  {
    // Does not redraw by itself; the padding is applied on the next layout or draw.
    aImageView = imageTo;
  }

}
