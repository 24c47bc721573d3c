/*
 * Shows broadcast items in a horizontally scrolling row of one or two columns, with a drag-slider
 * handle at the right edge. The base class drives scrolling and holder recycling and calls back
 * here for column widths, item x positions, the scroll distance at which items swap, and holder
 * creation and binding. Binding gives each item its current broadcast and a follow-up entry, taken
 * from the current broadcast or else from the live one. Separator strips are painted beside every
 * item after the children draw. The slider views found in onFinishInflate are measured and laid
 * out by hand, and shown only while dragging right is possible and the row is not scrolling.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import de.evlator.epg.model.IBroadcastProvider;
import de.evlator.epg.widget.AbstractListingBroadcastRowView;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.TimeUtil;
import de.evlator.gong.ui.OnBroadcastClickListener;
import de.evlator.widget.FadeFrameLayout;

import evlator.klack.phone.R;

public class ListingBroadcastRowView extends AbstractListingBroadcastRowView<ListingBroadcastRowView.ViewHolder>
{

  /**
   * Slider handle looked up after inflation, null when the layout has none; its width is handed to
   * each holder as the item's over-width.
   */
  private View aViewDragSlider;

  /**
   * Optional fading wrapper around the slider; stays null unless the found view is a
   * FadeFrameLayout, and when present it takes the clicks and is faded in and out instead of
   * toggled.
   */
  private FadeFrameLayout aViewDragSliderContainer;

  /**
   * Separator size in pixels, read once; it is the gap between columns and the width of the strips
   * painted beside each item.
   */
  private final int aSeparatorWidth;

  /**
   * Level pushed onto every item background drawable at bind time.
   */
  private int aBackgroundLevel;


  public ListingBroadcastRowView(Context context)
  {
    this(context, null);
  }

  public ListingBroadcastRowView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public ListingBroadcastRowView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    this(context, attrs, defStyleAttr, 0);
  }

  /**
   * defStyleRes is accepted for signature parity but not passed to the superclass.
   */
  public ListingBroadcastRowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr);

    setSingleColumn(true);

    setWillNotDraw(false);

    aSeparatorWidth = context.getResources().getDimensionPixelSize(R.dimen.bc_list_separator_size);
  }


  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    final View lView0 = findViewById(R.id.bc_list_row_drag_slider_container);
    if (lView0 instanceof FadeFrameLayout)
      aViewDragSliderContainer = (FadeFrameLayout)lView0;

    final View lView = findViewById(R.id.bc_list_row_drag_slider);
    aViewDragSlider = lView;

    // the container, if present, takes the click instead of the slider itself
    final View lClickView = (aViewDragSliderContainer != null) ? aViewDragSliderContainer : lView;
    if (lClickView != null)
    {
      lClickView.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // A tap on the handle advances the row by one item through the base class.
          scrollToNext();
        }
      });
    }
  }

  /**
   * Two columns split the width minus one separator, and integer division drops any odd pixel:
   * width 721 with separator 10 gives 355 per column.
   */
  @Override
  protected int getItemWidth(int width)
  {
    if (isSingleColumn())
      return width;

    return (width - aSeparatorWidth) / 2;
  }

  /**
   * The slider views are measured here with the row's own specs, only when they are not GONE and
   * are direct children of this row.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (aViewDragSlider != null && aViewDragSlider.getVisibility() != GONE && aViewDragSlider.getParent() == this)
    {
      measureChild(aViewDragSlider, widthMeasureSpec, heightMeasureSpec);
    }

    if (aViewDragSliderContainer != null && aViewDragSliderContainer.getVisibility() != GONE && aViewDragSliderContainer.getParent() == this)
    {
      measureChild(aViewDragSliderContainer, widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Coordinates are relative to this view, so r - l is its width: in a 400x120 row a 48x60 slider
   * lands at x 352 to 400, y 30 to 90.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);

    // drag slider sits at the right edge, vertically centered
    if (aViewDragSlider != null && aViewDragSlider.getVisibility() != GONE && aViewDragSlider.getParent() == this)
    {
      aViewDragSlider.layout(
          r - l - aViewDragSlider.getMeasuredWidth(),
          (b - t - aViewDragSlider.getMeasuredHeight()) / 2,
          r - l,
          (b - t - aViewDragSlider.getMeasuredHeight()) / 2 + aViewDragSlider.getMeasuredHeight()
      );
    }

    // drag slider container sits at the right edge, vertically centered
    if (aViewDragSliderContainer != null && aViewDragSliderContainer.getVisibility() != GONE && aViewDragSliderContainer.getParent() == this)
    {
      aViewDragSliderContainer.layout(
          r - l - aViewDragSliderContainer.getMeasuredWidth(),
          (b - t - aViewDragSliderContainer.getMeasuredHeight()) / 2,
          r - l,
          (b - t - aViewDragSliderContainer.getMeasuredHeight()) / 2 + aViewDragSliderContainer.getMeasuredHeight()
      );
    }
  }

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    super.dispatchDraw(canvas);

    final int lItemWidth = getWidth();
    // In two columns the padding absorbs the pixel lost to rounding: width 721 and separator 10
    // give columns of 355 and padding 11.
    final int lPadding = isSingleColumn() ? aSeparatorWidth : lItemWidth - 2 * ((lItemWidth - aSeparatorWidth) / 2);

    for (int i = getChildCount() - 1; i >= 0; --i)
    {
      final View c = getChildAt(i);
      // Only item children get strips; the slider views are skipped.
      if (c.getVisibility() != GONE && c != aViewDragSlider && c != aViewDragSliderContainer)
      {
        canvas.save();
        // clipRect returns false when the strip is empty, and save/restore resets the clip so each
        // strip is clipped on its own.
        if (canvas.clipRect(c.getLeft() - lPadding, c.getTop(), c.getLeft(), c.getBottom()))
        {
          canvas.drawColor(0xff565656);
        }
        canvas.restore();

        canvas.save();
        if (canvas.clipRect(c.getRight(), c.getTop(), c.getRight() + lPadding, c.getBottom()))
        {
          canvas.drawColor(0xff565656);
        }
        canvas.restore();
      }
    }
  }

  /**
   * Items sit one column plus one padding apart: with width 721 and separator 10, position 2
   * starts at startX + 2 * 355 + 2 * 11 = startX + 732.
   */
  @Override
  protected int calculateViewHolderX(int position, int startX)
  {
    final int lItemWidth = getWidth();
    int lItemWidth0 = lItemWidth;
    int lPadding = aSeparatorWidth;

    if (!isSingleColumn())
    {
      lItemWidth0 = (lItemWidth - aSeparatorWidth) / 2;
      lPadding = lItemWidth - 2 * lItemWidth0;
    }

    return startX + position * lItemWidth0 + position * lPadding;
  }

  /**
   * Holders shift by one only once the scroll passes half an item width: with items 400 wide,
   * scrollX -201 gives -1, while 200 gives 0.
   */
  @Override
  protected int calculateViewHolderDiff(int scrollX)
  {
    final int lWidth = getItemWidth(getWidth());
    if (lWidth / 2 < Math.abs(scrollX) )
      return (scrollX < 0) ? -1 : +1;

    return 0;
  }

  /**
   * Moves the start the opposite way by holderDiff steps of column plus padding, so a diff of +1
   * yields startX - (355 + 11) in the two-column example.
   */
  @Override
  protected int calculateViewHolderShift(int startX, int holderDiff)
  {
    final int lItemWidth = getWidth();
    int lItemWidth0 = lItemWidth;
    int lPadding = aSeparatorWidth;

    if (!isSingleColumn())
    {
      lItemWidth0 = (lItemWidth - aSeparatorWidth) / 2;
      lPadding = lItemWidth - 2 * lItemWidth0;
    }

    holderDiff = -holderDiff;
    return startX + holderDiff * lItemWidth0 + holderDiff * lPadding;
  }

  @Override
  protected ViewHolder onCreateViewHolder()
  {
    // Inflated without attaching; the base class decides where the item goes. The slider is passed
    // in so the holder can track its width.
    final View lView0 = LayoutInflater.from(getContext()).inflate(R.layout.bc_list_row_single, this, false);
    return new ViewHolder(lView0, aViewDragSlider);
  }

  @Override
  protected void onBindViewHolder(ViewHolder viewHolder, IBroadcastProvider.BroadcastTarget broadcastNow, IBroadcastProvider.BroadcastTarget broadcastNext, IBroadcastProvider.BroadcastTarget broadcastLive, int position)
  {
    final Drawable lBg = viewHolder.itemView.getBackground();
    // Applied before the null-view return, so non-item rows still pick up the level.
    if (lBg != null) lBg.setLevel(aBackgroundLevel);

    if (viewHolder.broadcastView == null)
      return;

    String lNextTitle = null;
    // Long.MIN_VALUE marks "no follow-up entry" for the checks below.
    long lNextId = Long.MIN_VALUE;
    int lNextTime = 0;

    // The holder follows slider layout changes while it shows a broadcast; onViewRecycled removes
    // it again.
    if (aViewDragSlider != null && broadcastNow != null) aViewDragSlider.addOnLayoutChangeListener(viewHolder);

    if (broadcastNow != null && broadcastNow.broadcast != null)
    {
      lNextId = broadcastNow.broadcast.afterId;
      lNextTime = broadcastNow.broadcast.afterTime;
      lNextTitle = broadcastNow.broadcast.getCleanAfterTitle();
    }

    // The live broadcast is used only when the current one gave no follow-up id.
    if (lNextId == Long.MIN_VALUE && broadcastLive != null && broadcastLive.broadcast != null)
    {
      lNextId = broadcastLive.broadcast.id;
      lNextTime = broadcastLive.broadcast.time;
      lNextTitle = broadcastLive.broadcast.getCleanTitle();
    }

    // A follow-up without a title or without a valid time is dropped entirely.
    if (lNextId != Long.MIN_VALUE && (TextUtils.isEmpty(lNextTitle) || !TimeUtil.isValidRemoteDateInSeconds(lNextTime)))
    {
      lNextId = Long.MIN_VALUE;
      lNextTitle = null;
      lNextTime = 0;
    }

    // Items are clickable only when they have a current target or a usable follow-up.
    if (broadcastNow == null && lNextId == Long.MIN_VALUE)
    {
      viewHolder.broadcastView.setOnBroadcastClickListener(null);
    }
    else
    {
      viewHolder.broadcastView.setOnBroadcastClickListener(getOnBroadcastClickListener());
    }

    // The loading flag is set only when a target exists but its broadcast has not arrived yet and
    // the target may still be loading.
    viewHolder.broadcastView.update(
        (broadcastNow != null) ? broadcastNow.broadcast : null, position, lNextId, lNextTime, lNextTitle, broadcastNow != null && broadcastNow.broadcast == null && broadcastNow.maybeLoading
    );
  }

  @Override
  protected void onViewRecycled(ViewHolder viewHolder)
  {
    // Rebinding with all nulls clears the item view and its click listener before the holder is
    // reused.
    onBindViewHolder(viewHolder, null, null, null, 0);

    if (aViewDragSlider != null) aViewDragSlider.removeOnLayoutChangeListener(viewHolder);
    viewHolder.setOnBroadcastClickListener(null);
  }


  /**
   * Rebinds only when the level actually changes.
   */
  public void setBackgroundLevel(int level)
  {
    if (aBackgroundLevel != level)
    {
      aBackgroundLevel = level;
      update();
    }
  }


  /**
   * Keeps the item's over-width equal to the slider's current width by listening to the slider's
   * layout changes.
   */
  static class ViewHolder extends AbstractViewHolder implements OnLayoutChangeListener
  {

    private final View dragSlider;

    private final ListingBroadcastItemView broadcastView;

    private ViewHolder(View view, View dragSlider)
    {
      super(view);

      this.dragSlider = dragSlider;

      if (view instanceof ListingBroadcastItemView)
      {
        broadcastView = (ListingBroadcastItemView) view;
        // getWidth is 0 until the slider has been laid out; onLayoutChange refreshes the value
        // later.
        if (dragSlider != null) broadcastView.setOverWidth(dragSlider.getWidth());
      }
      else
      {
        broadcastView = null;
      }
    }

    @Override
    protected void setOnBroadcastClickListener(OnBroadcastClickListener listener)
    {
      if (broadcastView != null) broadcastView.setOnBroadcastClickListener(listener);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
      if (dragSlider != null && broadcastView != null)
      {
        broadcastView.setOverWidth(dragSlider.getWidth());
      }
    }

  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // Sets the initial state on attach, checking only whether dragging right is possible, not the
    // scroll state.
    if (aViewDragSlider != null && aViewDragSlider.getParent() == this)
    {
      aViewDragSlider.setVisibility(isDraggableRight() ? View.VISIBLE : View.INVISIBLE);
    }

    if (aViewDragSliderContainer != null && aViewDragSliderContainer.getParent() == this)
    {
      if (isDraggableRight())
        aViewDragSliderContainer.show(true);
      else
        aViewDragSliderContainer.hide(true);
    }
  }

  @Override
  protected void onDraggableChanged(boolean left, boolean right)
  {
    updateDragSlider();
  }

  @Override
  protected void onScrollStateChanged()
  {
    updateDragSlider();
  }

  /**
   * Scroll state 0 is taken as idle. INVISIBLE, not GONE, keeps the slider measured and laid out,
   * so its width and position stay stable while it is hidden.
   */
  private void updateDragSlider()
  {
    // scroll state 0 means not scrolling
    if (aViewDragSlider != null && aViewDragSlider.getParent() == this)
    {
      aViewDragSlider.setVisibility(isDraggableRight() && getScrollState() == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    if (aViewDragSliderContainer != null && aViewDragSliderContainer.getParent() == this)
    {
      if (isDraggableRight() && getScrollState() == 0)
        aViewDragSliderContainer.show();
      else
        aViewDragSliderContainer.hide();
    }
  }
}
