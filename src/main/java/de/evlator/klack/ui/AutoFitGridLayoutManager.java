package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import evlator.klack.phone.R;

/**
 * GridLayoutManager which automatically calculates the span count depending on available width and minimum column width.
 * Horizontal and vertical spacing between the items is applied through an item decoration.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private final int aColumnMinWidth;
    private int aHorizontalSpacing;
    private int aVerticalSpacing;
    /**
     * Inner width the current span count was computed for. -1 means it has not been computed yet.
     */
    private int aCalculatedSpanCountWidth = -1;

    public AutoFitGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray tArr = context.obtainStyledAttributes(attrs, R.styleable.AutoFitGridLayoutManager, defStyleAttr, defStyleRes);
        // Indices 0, 1 and 2 are positions in R.styleable.AutoFitGridLayoutManager. Negative
        // dimensions are clamped to 0, and a min width of 0 turns auto-fitting off.
        aColumnMinWidth = Math.max(tArr.getDimensionPixelSize(2, 0), 0);
        aHorizontalSpacing = Math.max(tArr.getDimensionPixelSize(0, 0), 0);
        aVerticalSpacing = Math.max(tArr.getDimensionPixelSize(1, 0), 0);
        tArr.recycle();
    }

    private void updateSpanCount(final int width) {
        if (aColumnMinWidth > 0) {
            final int innerWidth = width - getPaddingLeft() - getPaddingRight();
            // Fits as many columns of at least aColumnMinWidth as possible, with
            // aHorizontalSpacing between them. For example, inner width 1000, min 300 and spacing
            // 20 give 1 + 700 / 320 = 3, since 3 columns need 940 and 4 would need 1260. There is
            // always at least one column.
            final int spanCount = innerWidth > aColumnMinWidth ? (1 + (innerWidth - aColumnMinWidth) / (aColumnMinWidth + aHorizontalSpacing)) : 1;
            // Decorations are refreshed when either the span count or the width changes, because
            // the per-column offsets depend on both.
            if (getSpanCount() != spanCount) {
                setSpanCount(spanCount);
                aCalculatedSpanCountWidth = innerWidth;
            } else if (aCalculatedSpanCountWidth == innerWidth) {
                // Nothing changed
                return;
            } else {
                aCalculatedSpanCountWidth = innerWidth;
            }

            invalidateItemDecorations(aRecyclerView);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // An UNSPECIFIED width carries no usable size, so the current span count is kept.
        if (aColumnMinWidth > 0 && View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.UNSPECIFIED) {
            updateSpanCount(View.MeasureSpec.getSize(widthSpec));
        }
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Before the first layout getWidth() may be 0, which yields a single column until a real
        // width arrives.
        updateSpanCount(getWidth());
        super.onLayoutChildren(recycler, state);
    }

    private RecyclerView aRecyclerView;

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        aRecyclerView = recyclerView;
        // Index 0 places this decoration before any others added to the RecyclerView.
        aRecyclerView.addItemDecoration(aItemDecorationHelper, 0);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Relies on onAttachedToWindow having set aRecyclerView.
        aRecyclerView.removeItemDecoration(aItemDecorationHelper);
        aRecyclerView = null;
    }

    private void invalidateItemDecorations(RecyclerView recyclerView) {
        // RecyclerView refuses to invalidate decorations during layout or scroll, so the call is
        // skipped then. Nothing is done without any spacing.
        if (recyclerView != null && (aHorizontalSpacing > 0 || aVerticalSpacing > 0) && !recyclerView.isComputingLayout()) {
            recyclerView.invalidateItemDecorations();
        }
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsAdded(recyclerView, positionStart, itemCount);
        invalidateItemDecorations(recyclerView);
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        invalidateItemDecorations(recyclerView);
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        super.onItemsRemoved(recyclerView, positionStart, itemCount);
        invalidateItemDecorations(recyclerView);
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount, Object payload) {
        super.onItemsUpdated(recyclerView, positionStart, itemCount, payload);
        invalidateItemDecorations(recyclerView);
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        super.onItemsMoved(recyclerView, from, to, itemCount);
        invalidateItemDecorations(recyclerView);
    }

    /**
     * Two rows: [0] holds the span borders, [1] holds the left/right offsets per span followed by
     * the width and spacing they were computed for.
     */
    private int[][] aCache;
    private RecyclerView.ItemDecoration aItemDecorationHelper = new RecyclerView.ItemDecoration() {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int spanCount = getSpanCount();
            final int itemPosition = parent.getChildAdapterPosition(view);

            outRect.set(0, 0, 0, 0);

            // Add horizontal margins (start/end)
            if (aHorizontalSpacing > 0 && spanCount > 1 && itemPosition != RecyclerView.NO_POSITION) {
                final int[][] tHorizontalPadding = aCache = calculateItemPadding(aCache, aHorizontalSpacing, spanCount, AutoFitGridLayoutManager.this.getWidth() - AutoFitGridLayoutManager.this.getPaddingLeft() - AutoFitGridLayoutManager.this.getPaddingRight());
                // The column is derived from the adapter position, which assumes every item
                // occupies exactly one span. The index addresses that column's left/right pair.
                final int tIndex = (itemPosition % spanCount) * 2;
                outRect.left = tHorizontalPadding[1][tIndex];
                outRect.right = tHorizontalPadding[1][tIndex + 1];
            }

            // Add vertical margins (top/bottom)
            if (aVerticalSpacing > 0) {
                final int itemCount = state.getItemCount();
                // No bottom spacing when everything fits in one row. Otherwise, with 10 items and
                // 3 spans, positions 0..8 get it and position 9, alone in the last row, does not.
                // When the count is a multiple of the span count, every item gets it.
                if (spanCount < itemCount && itemPosition < itemCount - (itemCount % spanCount)) {
                    outRect.bottom = aVerticalSpacing;
                }
            }
        }
    };

    /**
     * Calculates equal (if possible) borders along the grid/list delivering exactly totalSplitSize total pixels,
     * e.g. totalSplitSize 12 and numElements 6 result in [0, 2, 4, 6, 8, 10, 12].
     *
     * @param borders        cache array passed through to avoid unnecessary memory allocations
     * @param numElements    number of elements
     * @param totalSplitSize width of list
     * @return the border positions, numElements + 1 values
     */
    private static int[] calculateItemBorders(final int[] borders, final int numElements, final int totalSplitSize) {
        // The array is reused only if its size and last value match. Its contents are rewritten
        // either way. numElements must be greater than 0.
        final int[] result = borders == null || borders.length != numElements + 1 || borders[numElements] != totalSplitSize ? new int[numElements + 1] : borders;
        result[0] = 0;
        int elementsLeft = totalSplitSize % numElements;
        int elemSize = totalSplitSize / numElements;
        for (int i = 1, wallPos = 0, accuError = 0; i <= numElements; i++) {
            final int tElSize;
            // Spreads the remainder pixels one by one across the elements. For example, 11 split
            // into 3 gives [0, 4, 7, 11], and 10 split into 3 gives [0, 3, 6, 10].
            if ((accuError += elementsLeft) > 0 && numElements - accuError < elementsLeft) {
                accuError -= numElements;
                tElSize = elemSize + 1;
            } else {
                tElSize = elemSize;
            }
            wallPos += tElSize;
            result[i] = wallPos;
        }

        return result;
    }

    /**
     * Calculates equal (if possible) paddings left and right of all elements along the grid/list delivering exactly totalSplitSize total pixels.
     *
     * @param cache           cache array passed through to avoid unnecessary memory allocations/deallocations.
     * @param spacing         spacing between two columns
     * @param numSpans        number of elements to calculate paddings for
     * @param totalSplitSize  width of list
     * @return int matrice with the borders and the values for left and right padding per span
     */
    private static int[][] calculateItemPadding(final int[][] cache, final int spacing, final int numSpans, final int totalSplitSize) {
        final int[][] result = cache == null || cache.length < 2 ? new int[2][] : cache;
        // Borders are recomputed even on a cache hit. The offsets below are relative to them, so
        // they only line up when span slots are split the same way.
        final int[] borders = result[0] = calculateItemBorders(result[0], numSpans, totalSplitSize);
        final int[] paddings;

        // Check cache
        if (result[1] != null && result[1].length == numSpans * 2 + 2 && result[1][numSpans * 2] == totalSplitSize && result[1][numSpans * 2 + 1] == spacing) {
            return result;
        }

        // Setup cache
        paddings = result[1];
        if (paddings == null || paddings.length != numSpans * 2 + 2) {
            result[1] = new int[numSpans * 2 + 2];
        }

        // Every visible cell gets the same width, and leftover pixels widen the gaps from the
        // left. For example, width 100, 3 spans and spacing 10 give cells of 26, 2 spare pixels,
        // and borders [0, 33, 66, 100]. The resulting offsets are (0, 7), (4, 3) and (8, 0), with
        // gaps of 11 and 11.
        final int space = (numSpans - 1) * spacing;
        final int cellWidth = (totalSplitSize - space) / numSpans;
        int errors = totalSplitSize - (cellWidth * numSpans) - space;
        for (int i = 0, cell = 0; i < numSpans; i++) {
            final int cellStart = cell, cellEnd = cell + cellWidth;
            result[1][i * 2] = cellStart - borders[i];
            result[1][i * 2 + 1] = borders[i + 1] - cellEnd;
            cell += cellWidth + spacing;
            if (errors > 0) {
                cell++;
                errors--;
            }
        }

        // Remember last used as cache description
        result[1][numSpans * 2] = totalSplitSize;
        result[1][numSpans * 2 + 1] = spacing;

        return result;
    }
}
