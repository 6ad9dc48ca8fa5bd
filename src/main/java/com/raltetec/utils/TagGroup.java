/*
 * Places children in wrapped rows with a 6dp gap between tags and between rows. onMeasure and
 * onLayout apply the same wrapping rule, onLayout against the width actually given, and GONE
 * children take no space.
 */
package com.raltetec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its tags out in rows, left to right, starting a new row when one is full.
 */
public class TagGroup extends ViewGroup {
    private final int spacing;

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = AppUtils.dpToPx(context, 6);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED width nothing wraps: every tag goes on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // x > 0 keeps a tag wider than the row alone on its own row instead of leaving an
            // empty row. Example with a 200px row and 6px spacing: tags of 120 and 90 give x = 126
            // after the first, 126 + 90 = 216 > 200, so the second starts a row lower by the first
            // row's height plus 6.
            if (x > 0 && x + w > maxWidth) {
                // nouvelle ligne
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += w + spacing;
            // x - spacing leaves out the gap after the row's last tag.
            usedWidth = Math.max(usedWidth, x - spacing);
            rowHeight = Math.max(rowHeight, h);
        }

        // y is the top of the last row, so adding rowHeight gives the full content height.
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // maxX is the right edge of the content area in the view's own coordinates.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Same wrap rule as in onMeasure, with x counted from the left padding.
            if (x > getPaddingLeft() && x + w > maxX) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
