/*
 * Draws a bitmap from a BitmapCache entry, either a single bitmap or a grid of tiles, translated
 * or scaled into the drawable's bounds. Flag bits choose behaviour: 8 draws only the entry's crop
 * rectangle, 2 hands loading to the cache's enqueue instead of load, and 0x10 scales uniformly and
 * centres. A bounds change marks the transform dirty, and draw or isOpaqueAt rebuilds it on next
 * use. While the entry is not loaded, draw starts loading, and pulse later makes the hosting view
 * re-measure and redraw.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import de.evlator.ui.ScaleFitImageView;

class EntryDrawable extends PrepareableDrawable
{
  /**
   * Tile edge in pixels used to position each tile when a grid is drawn.
   */
  static final int TILE_SIZE = 512;

  static final int TILE_MINIMUM = 2048;

  /**
   * Shared cache record; draw locks on it, and equality between drawables depends only on this
   * instance.
   */
  final BitmapCache.Entry aEntry;

  private final BitmapCache aBitmapCache;

  /**
   * Shared by all instances; setAlpha and setColorFilter copy it before changing anything.
   */
  private static final Paint PAINT_DEFAULT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

  private Paint aPaint;

  /**
   * Set by onBoundsChange; while true, aMatrix does not match the current bounds.
   */
  private boolean aDirty;

  private Rect aRect;

  private Matrix aMatrix;

  private RectF aRectSource;

  private RectF aRectTarget;

  int aFlags;

  private Matrix aTmpMatrix;

  EntryDrawable(BitmapCache pBitmapCache, BitmapCache.Entry pEntry, int pFlags)
  {
    super();

    aBitmapCache = pBitmapCache;
    aEntry = pEntry;

    aFlags = pFlags;
    aPaint = PAINT_DEFAULT;

    // A crop-mode drawable sets bit 4 on the shared entry, and it stays set for every drawable of
    // that entry.
    if ((pFlags & 8) == 8)
      pEntry.flags |= 4;
  }

  public boolean equals(Object o)
  {
    // Two drawables for the same entry compare equal even when their flags or paints differ.
    if (super.equals(o))
      return true;
    if (o instanceof EntryDrawable)
      return ((EntryDrawable) o).aEntry == aEntry;
    return false;
  }

  protected void finalize() throws Throwable
  {
    // Lets the cache release this drawable when it is garbage collected.
    BitmapCache.release(this);
    super.finalize();
  }

  @Override
  public boolean canDraw()
  {
    return aEntry.state == BitmapCache.EntryState.LOADED;
  }

  @Override
  public boolean prepare()
  {
    // True when the entry can be drawn now and false when it is broken; otherwise the result comes
    // from enqueue, used for flag 2 or an entry already loading, or from load.
    if (aEntry.state == BitmapCache.EntryState.LOADED)
      return true;
    else if (aEntry.state == BitmapCache.EntryState.BROKEN)
      return false;
    else if ((aFlags & 2) != 0 || aEntry.state == BitmapCache.EntryState.LOADING)
      return aBitmapCache.enqueue(aEntry, this);

    return aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
  }

  private void updateMatrix()
  {
    // Nothing is recomputed while the bounds are unchanged, and the bounds are copied into the
    // reused aRect instead of a new Rect.
    if (aDirty)
    {
      if (aMatrix != null)
        aMatrix.reset();
      if (aRect != null)
        copyBounds(aRect);
      else
        aRect = copyBounds();

      if ((aFlags & 8) != 0)
      {
        // Example: a 100x80 crop at (20,10) drawn into bounds (0,0,100,80) gives a translate of
        // (-20,-10), putting the crop's corner at the origin.
        if (aRect.width() == aEntry.realCropWidth && aRect.height() == aEntry.realCropHeight)
        {
          // no scaling needed, translate only
          if (aRect.left == 0 && aRect.top == 0)
          {
            if (aEntry.cropX != 0 || aEntry.cropY != 0)
            {
              if (aMatrix == null)
                aMatrix = new Matrix();
              aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
            }
          }
          else
          {
            if (aMatrix == null)
              aMatrix = new Matrix();
            // The crop offset is removed first, then the bounds offset added, so bitmap point
            // (cropX, cropY) lands at (left, top).
            aMatrix.setTranslate(aRect.left, aRect.top);
            aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);
          }
        }
        else
        {
          if (aMatrix == null)
          {
            aMatrix = new Matrix();
            aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY
                + aEntry.realCropHeight);
            aRectTarget = new RectF(aRect);
          }
          else
          {
            aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY
                + aEntry.realCropHeight);
            aRectTarget.set(aRect);
          }
          // FILL scales each axis separately, so a 100x80 crop in 200x40 bounds scales by 2 and
          // 0.5.
          aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
        }
      }
      else if (aRect.width() == aEntry.realWidth && aRect.height() == aEntry.realHeight)
      {
        // Equal size needs at most a translate; at the origin the matrix stays reset or null,
        // which draw treats as no transform.
        if (aRect.left != 0 || aRect.top != 0)
        {
          if (aMatrix == null)
            aMatrix = new Matrix();
          aMatrix.setTranslate(aRect.left, aRect.top);
        }
      }
      else
      {
        if (aMatrix == null)
        {
          aMatrix = new Matrix();
          aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
          aRectTarget = new RectF(aRect);
        }
        else
        {
          aRectSource.set(0, 0, aEntry.realWidth, aEntry.realHeight);
          aRectTarget.set(aRect);
        }
        // Example: a 400x200 bitmap in 200x200 bounds under CENTER scales both axes by 0.5 and
        // shifts down 50 to centre the 200x100 result; FILL would scale by 0.5 and 1.
        if ((aFlags & 0x10) != 0)
          aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.CENTER);
        else
          aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
      }

      aDirty = false;
    }
  }

  @Override
  public void draw(Canvas pCanvas)
  {
    // An invisible drawable neither draws nor starts loading.
    if (!isVisible())
      return;

    // State and bitmaps are read under the entry's monitor, keeping them consistent with any other
    // code that locks the same entry.
    synchronized (aEntry)
    {
      if (aEntry.state == BitmapCache.EntryState.LOADED)
      {
        // Same rebuild as updateMatrix; flag 0x10 scales uniformly and centres instead of
        // stretching to fill.
        if (aDirty)
        {
          if (aMatrix != null)
            aMatrix.reset();
          if (aRect != null)
            copyBounds(aRect);
          else
            aRect = copyBounds();

          if ((aFlags & 8) != 0)
          {
            if (aRect.width() == aEntry.realCropWidth && aRect.height() == aEntry.realCropHeight)
            {
              // no scaling needed, translate only
              if (aRect.left == 0 && aRect.top == 0)
              {
                if (aEntry.cropX != 0 || aEntry.cropY != 0)
                {
                  if (aMatrix == null)
                    aMatrix = new Matrix();
                  aMatrix.setTranslate(-aEntry.cropX, -aEntry.cropY);
                }
              }
              else
              {
                if (aMatrix == null)
                  aMatrix = new Matrix();
                aMatrix.setTranslate(aRect.left, aRect.top);
                aMatrix.preTranslate(-aEntry.cropX, -aEntry.cropY);
              }
            }
            else
            {
              if (aMatrix == null)
              {
                aMatrix = new Matrix();
                aRectSource = new RectF(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY
                    + aEntry.realCropHeight);
                aRectTarget = new RectF(aRect);
              }
              else
              {
                aRectSource.set(aEntry.cropX, aEntry.cropY, aEntry.cropX + aEntry.realCropWidth, aEntry.cropY
                    + aEntry.realCropHeight);
                aRectTarget.set(aRect);
              }
              aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
            }
          }
          else if (aRect.width() == aEntry.realWidth && aRect.height() == aEntry.realHeight)
          {
            if (aRect.left != 0 || aRect.top != 0)
            {
              if (aMatrix == null)
                aMatrix = new Matrix();
              aMatrix.setTranslate(aRect.left, aRect.top);
            }
          }
          else
          {
            if (aMatrix == null)
              aMatrix = new Matrix();
            aRectSource = new RectF(0, 0, aEntry.realWidth, aEntry.realHeight);
            aRectTarget = new RectF(aRect);
            if ((aFlags & 0x10) != 0)
              aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.CENTER);
            else
              aMatrix.setRectToRect(aRectSource, aRectTarget, Matrix.ScaleToFit.FILL);
          }

          aDirty = false;
        }

        // Without a transform the canvas is left untouched and no save/restore pair is needed.
        final boolean aRestoreNeeded = aMatrix != null && !aMatrix.isIdentity();
        if (aRestoreNeeded)
        {
          pCanvas.save();
          pCanvas.concat(aMatrix);
        }

        // draw tiles row by row
        if (aEntry.bitmaps.length != 1)
        {
          // i walks the bitmaps array in order while each inner pass consumes one row of columns
          // entries, so the array is expected to hold whole rows; with 3 columns, index 4 is drawn
          // at (512, 512). Null tiles are skipped but still advance the position.
          for (int i = 0, aY = 0; i < aEntry.bitmaps.length; aY += TILE_SIZE)
            for (int aX = 0, max = i + aEntry.columns; i < max; aX += TILE_SIZE)
              if (aEntry.bitmaps[i++] == null)
                continue;
              else
                pCanvas.drawBitmap(aEntry.bitmaps[i - 1], aX, aY, aPaint);
        }
        else
          pCanvas.drawBitmap(aEntry.bitmaps[0], 0, 0, aPaint);

        if (aRestoreNeeded && !aMatrix.isIdentity())
          pCanvas.restore();
      }
      else
      {
        // Not loaded yet: flag 2 queues the entry with this drawable; otherwise this drawable is
        // registered as a holder before load is called.
        if ((aFlags & 2) != 0)
          aBitmapCache.enqueue(aEntry, this);
        else
        {
          BitmapCache.addHolder(aEntry, this);
          aBitmapCache.load(aEntry, aBitmapCache.aTempStorage);
        }
      }
    }
  }

  @Override
  public int getIntrinsicWidth()
  {
    // In crop mode the intrinsic size is the crop size, else the full entry size.
    if ((aFlags & 8) != 0)
      return aEntry.cropWidth;
    return aEntry.width;
  }

  @Override
  public int getIntrinsicHeight()
  {
    if ((aFlags & 8) != 0)
      return aEntry.cropHeight;
    return aEntry.height;
  }

  @Override
  protected void onBoundsChange(Rect pBounds)
  {
    super.onBoundsChange(pBounds);
    // Only marks the matrix stale; the rebuild waits until draw or isOpaqueAt.
    aDirty = true;
  }

  public void setAlpha(int pAlpha)
  {
    // Copy-on-write: full alpha on the shared default paint changes nothing, and any other value
    // first gets a private copy so other drawables keep the default.
    if (aPaint == PAINT_DEFAULT)
    {
      if (pAlpha == 0xff)
        return;
      aPaint = new Paint(PAINT_DEFAULT);
    }
    aPaint.setAlpha(pAlpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter pCF)
  {
    if (aPaint == PAINT_DEFAULT)
    {
      if (pCF == null)
        return;
      aPaint = new Paint(PAINT_DEFAULT);
    }
    aPaint.setColorFilter(pCF);
    invalidateSelf();
  }

  public int getOpacity()
  {
    // Opaque only when entry flag bit 1 is set, bit 2 is clear and the paint alpha is full; every
    // other case reports translucent.
    return (aEntry.flags & 1) != 0 && (aEntry.flags & 2) == 0
        && aPaint.getAlpha() >= 0xff ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
  }

  void pulse()
  {
    if (aEntry.state == BitmapCache.EntryState.LOADED)
    {
      // From API 11 the hosting view is re-laid out as well as redrawn; older versions only get
      // invalidateSelf.
      if (Build.VERSION.SDK_INT >= 11)
      {
        triggerRequestLayout();
        triggerInvalidate();
      }
      else
        invalidateSelf();
    }
  }

  private void triggerInvalidate()
  {
    final Drawable.Callback aCallback = getCallback();
    if (aCallback instanceof View)
    {
      final Thread aThread = Thread.currentThread();
      // On the main thread, or from API 16, the redraw is scheduled for the next animation frame;
      // otherwise postInvalidate queues it from the background thread.
      if (aThread == ((View) aCallback).getContext().getMainLooper().getThread())
        ViewCompat.postInvalidateOnAnimation((View) aCallback);
      else if (Build.VERSION.SDK_INT >= 16)
        ViewCompat.postInvalidateOnAnimation((View) aCallback);
      else
        ((View) aCallback).postInvalidate();
    }
    else if (aCallback != null)
      aCallback.invalidateDrawable(this);
  }

  private void triggerRequestLayout()
  {
    final Drawable.Callback aCallback = getCallback();
    if (aCallback instanceof View)
    {
      final Thread aThread = Thread.currentThread();
      if (aThread == ((View) aCallback).getContext().getMainLooper().getThread())
      {
        // ImageView ignores setImageDrawable with the drawable it already holds, so clearing it
        // first makes it take this drawable again and re-read its intrinsic size.
        if (aCallback instanceof ImageView)
        {
          ((ImageView) aCallback).setImageDrawable(null);
          ((ImageView) aCallback).setImageDrawable(this);
        }
        else if (aCallback instanceof ScaleFitImageView)
        {
          ((ScaleFitImageView) aCallback).setImageDrawable(null);
          ((ScaleFitImageView) aCallback).setImageDrawable(this);
        }
      }
      else if (aCallback instanceof ImageView || aCallback instanceof ScaleFitImageView)
      {
        ((View) aCallback).post(new Runnable()
        {
          @Override
          public void run()
          {
            // Runs on the main thread after being posted to the view's queue from a background
            // thread.
            triggerRequestLayout();
          }
        });
      }
    }
  }

  @Override
  public boolean isOpaqueAt(float pX, float pY)
  {
    if (pX < 0 || pY < 0)
      return false;

    if (!isVisible())
      return false;

    if (aPaint.getAlpha() < 255)
      return false;

    // A drawable that reports opaque, or cannot draw yet, answers true for any non-negative point
    // without reading pixels.
    if (getOpacity() != PixelFormat.TRANSLUCENT || !canDraw())
      return true;

    // The matrix must match the current bounds before it is inverted.
    updateMatrix();

    if (aMatrix != null && !aMatrix.isIdentity())
    {
      final float[] aPoint = new float[] { pX, pY };
      if (aTmpMatrix == null)
        aTmpMatrix = new Matrix();

      // Inverting the drawing transform maps a canvas point back into bitmap pixels; with a 0.5
      // scale, (100, 40) becomes (200, 80).
      aMatrix.invert(aTmpMatrix);
      aTmpMatrix.mapPoints(aPoint);
      aTmpMatrix.reset();
      pX = aPoint[0];
      pY = aPoint[1];
    }

    // Points past the bitmap's right or bottom edge count as not opaque.
    if (pX >= aEntry.realWidth || pY >= aEntry.realHeight)
      return false;

    if (aEntry.bitmaps.length != 1)
    {
      // Example: tileSize 512 and point (700, 100) select column 1, row 0, with local pixel (188,
      // 100) in that tile.
      final int aX = (int) (pX / aEntry.tileSize);
      final int aY = (int) (pY / aEntry.tileSize);

      pX -= aX * aEntry.tileSize;
      pY -= aY * aEntry.tileSize;

      if (aEntry.bitmaps[aY * aEntry.columns + aX] == null)
        return false;
      final int aAlpha = aEntry.bitmaps[aY * aEntry.columns + aX].getPixel((int) pX, (int) pY);
      // Only a pixel whose alpha byte is 0xFF counts as opaque.
      return (aAlpha & 0xFF000000) == 0xFF000000;
    }

    return ((aEntry.bitmaps[0].getPixel((int) pX, (int) pY) & 0xFF000000) == 0xFF000000);
  }

}
