/*
 * Arranges children in left-to-right rows that wrap when the next child would pass the available
 * width, centring each row and the whole block. onMeasure splits visible children into rows and
 * stores each row's width and height in two parallel lists plus the total contentHeight. onLayout
 * reads those lists, so it relies on the last measure pass over the same children. GONE children
 * are skipped in both passes.
 */
package cloud.tellevel.oglan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Простой flow-ViewGroup: горизонтальные ряды с переносом строк.
 *
 * <p>Ряды центрируются по горизонтали, весь блок — по вертикали.</p>
 */
public class FlowLayout extends ViewGroup {
    /**
     * One entry per row; there is always at least one row, of width 0 and height 0 when no child
     * is visible.
     */
    private final List<Integer> rowWidths = new ArrayList<>();
    private final List<Integer> rowHeights = new ArrayList<>();
    private int horizontalGap;
    private int verticalGap;
    private int contentHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGaps(int horizontal, int vertical) {
        horizontalGap = horizontal;
        verticalGap = vertical;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthSize = MeasureSpec.getSize(widthSpec);
        // An UNSPECIFIED width never wraps, so all children form a single row.
        int availableWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());

        rowWidths.clear();
        rowHeights.clear();

        int rowWidth = 0;
        int rowHeight = 0;
        int totalWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthSpec, heightSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // A child starts a new row only when the row already holds one, so a child wider than
            // the space still gets a row of its own. With 300 px, gap 8 and 100 px children: 100,
            // then 208, then 316 > 300 wraps, giving two per row.
            if (rowWidth > 0 && rowWidth + horizontalGap + childWidth > availableWidth) {
                rowWidths.add(rowWidth);
                rowHeights.add(rowHeight);
                totalWidth = Math.max(totalWidth, rowWidth);
                totalHeight += rowHeight + verticalGap;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth == 0 ? 0 : horizontalGap) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        rowWidths.add(rowWidth);
        rowHeights.add(rowHeight);
        totalWidth = Math.max(totalWidth, rowWidth);
        // Rows plus one vertical gap between each pair, with none after the last.
        contentHeight = totalHeight + rowHeight;

        int measuredWidth = resolveSize(
                totalWidth + getPaddingLeft() + getPaddingRight(), widthSpec);
        int measuredHeight = resolveSize(
                contentHeight + getPaddingTop() + getPaddingBottom(), heightSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The block is centred vertically; if it is taller than the space it starts at the top
        // padding instead.
        int y = getPaddingTop() + Math.max(0, (height - contentHeight) / 2);
        int childIndex = 0;
        for (int rowIndex = 0; rowIndex < rowWidths.size(); rowIndex++) {
            int usedWidth = rowWidths.get(rowIndex);
            // Centres the row: width 300 and row width 208 give an offset of 46.
            int x = getPaddingLeft() + Math.max(0, (width - usedWidth) / 2);
            int laidOut = 0;
            for (; childIndex < getChildCount(); childIndex++) {
                View child = getChildAt(childIndex);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Repeats the wrap rule from onMeasure with the laid-out width; the break leaves
                // childIndex on the first child of the next row.
                if (laidOut > 0 && laidOut + horizontalGap + childWidth > width) break;
                // Children are top-aligned within their row.
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + horizontalGap;
                laidOut += (laidOut == 0 ? 0 : horizontalGap) + childWidth;
            }
            // Advances by the row height stored in onMeasure.
            y += rowHeights.get(rowIndex) + verticalGap;
        }
    }
}
