package com.obsavio.android.container.collection;

import android.graphics.Rect;

import com.obsavio.android.container.Container;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out in vertical strips that fill left to right; each Row is one strip whose items
 * stack downward from y 0. With layout(200, 300) and 100x80 items, the first two land at
 * (0,0)-(99,79) and (0,80)-(99,159); a third would reach 240 > 200, so a new strip opens at x 100.
 */
public class RowFillAlgorithm extends FillAlgorithm {
    private String lastPath;
    private Rect lastRect;
    private List<Row> rows;

    private int width;
    private int height;

    @Override
    public boolean isLaidOut() {
        return rows != null;
    }

    private class Placement {
        public Placement(Container d, Rect r) {
        }
    }

    private class Row {
        /** leftmost edge */
        final int start;
        /** rightmost edge */
        int end;

        /** widest item */
        int width;
        /** total height */
        int height;

        final List<Placement> items = new ArrayList<>();

        public Row(int start) {
            this.start = start;
        }

        Rect place(Container d) {
            final Rect r = rectFor(d);
            if (r == null) return null; // shouldn't happen!

            this.width = Math.max(width, d.getLayoutParams().width);
            this.height += d.getLayoutParams().height;
            // end is inclusive: a strip at 0 whose widest item is 100 ends at 99, and the next
            // strip starts at end + 1.
            this.end = (start + width) - 1;

            items.add(new Placement(d, r));

            return r;
        }

        boolean fits(Container d) {
            int right = start + d.getLayoutParams().width;
            // Only the first item in a strip may be taller than the layout height, so an oversized
            // item is still placed.
            if (right > RowFillAlgorithm.this.width) return false;

            if (!items.isEmpty()) {
                // don't allow overflow if not the first item in the row
                int bottom = height + d.getLayoutParams().height;
                if (bottom > RowFillAlgorithm.this.height) return false;
            }

            return true;
        }

        /** Return a {@link Rect} for where this Container might be on us, or null if it won't fit. */
        Rect rectFor(Container d) {
            if (!fits(d)) return null;

            // left and right coordinates
            int left, right;

            left = start;
            right = (start + d.getLayoutParams().width) - 1;

            // top and bottom coordinates
            int top, bottom;

            top = height;
            bottom = (height + d.getLayoutParams().height) - 1;

            return new Rect(left, top, right, bottom);
        }
    }

    private Row lastRow() {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private Rect placeInRows(Container d) {
        Rect rect = null;
        Row last = lastRow();

        if (last == null) {
            // this is the first row.
            Row r = new Row(0);
            rect = r.rectFor(d);

            rows.add(r);
        } else if (last.fits(d)) {
            // this fits in the row as it is
            rect = last.rectFor(d);
        } else if (last.end + 1 + d.getLayoutParams().width <= width) {
            // we need to start a new row
            Row r = new Row(last.end + 1);
            rect = r.rectFor(d);

            rows.add(r);
        } else {
            // we can't fit anymore.
            rect = null;
        }

        return rect;
    }

    @Override
    public void layout(int height, int width) {
        rows = new ArrayList<>();
        // Must run before canFit or getRect; it discards every strip.
        this.height = height;
        this.width = width;
    }

    @Override
    public boolean canFit(Container d) {
        // The answer is cached per path, so asking again for the same container opens no second
        // strip; getRect clears the cache once it places.
        if (d.getPath().equals(lastPath)) return lastRect != null;

        Rect rect = placeInRows(d);

        lastPath = d.getPath();
        lastRect = rect;

        return rect != null;
    }

    @Override
    public Rect getRect(Container d) {
        if (!canFit(d)) return null;
        lastPath = null;
        lastRect = null;
        Row last = lastRow();

        if (last == null) throw new RuntimeException("Last row was null - this is a programmer error.");

        // Relies on canFit having left the chosen strip last in rows.
        return last.place(d);
    }

    @Override
    public int getWidth() {
        Row row = lastRow();

        if (row == null) return 0;

        // One past the inclusive right edge of the last strip, or 0 before any strip exists.
        return row.start + row.width;
    }

    @Override
    public int getHeight() {
        int max = 0;

        if (rows != null && !rows.isEmpty()) {
            for (Row r : rows) {
                // Height is the tallest strip's stacked total.
                max = Math.max(r.height, max);
            }
        }

        return max;
    }

}
