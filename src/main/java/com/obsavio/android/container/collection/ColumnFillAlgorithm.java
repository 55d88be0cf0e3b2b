package com.obsavio.android.container.collection;

import android.graphics.Rect;

import com.obsavio.android.container.Container;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out in horizontal bands that fill top to bottom; within a band items go left to right
 * from x 0. With layout(200, 300) and 120x80 items, the first two land at (0,0)-(119,79) and
 * (120,0)-(239,79); a third would reach 360 > 300, so a new band opens at y 80.
 */
public class ColumnFillAlgorithm extends FillAlgorithm {
    private String lastPath;
    private Rect lastRect;
    private List<Column> columns;

    private int maxHeight;
    private int maxWidth;

    @Override
    public boolean isLaidOut() {
        return columns != null;
    }

    private class Placement {
        public Placement(Container d, Rect r) {
        }
    }

    private class Column {
        /** topmost edge */
        final int start;
        /** bottommost edge */
        int end;

        /** tallest item */
        int breadth;
        /** total width */
        int extent;

        final List<Placement> items = new ArrayList<>();

        public Column(int start) {
            this.start = start;
        }

        Rect place(Container d) {
            final Rect r = rectFor(d);
            if (r == null) return null; // shouldn't happen!

            extent += d.getLayoutParams().width;
            this.breadth = Math.max(breadth, d.getLayoutParams().height);
            // end is inclusive: a band at 0 whose tallest item is 80 ends at 79, and the next band
            // starts at end + 1.
            this.end = (start + breadth) - 1;

            items.add(new Placement(d, r));

            return r;
        }

        boolean fits(Container d) {
            int bottom = start + d.getLayoutParams().height;
            // Only the first item in a band may be wider than the layout width, so an oversized
            // item is still placed.
            if (bottom > maxHeight) return false;

            if (!items.isEmpty()) {
                // don't allow overflow if not the first item in the column
                int right = extent + d.getLayoutParams().width;
                if (right > maxWidth) return false;
            }

            return true;
        }

        /** Return a {@link Rect} for where this Container might be on us, or null if it won't fit. */
        Rect rectFor(Container d) {
            if (!fits(d)) return null;

            // left and right coordinates
            int left, right;

            left = extent;
            right = (extent + d.getLayoutParams().width) - 1;

            // top and bottom coordinates
            int top, bottom;

            top = start;
            bottom = (start + d.getLayoutParams().height) - 1;

            return new Rect(left, top, right, bottom);
        }
    }

    private Column lastColumn() {
        return columns.isEmpty() ? null : columns.get(columns.size() - 1);
    }

    private Rect placeInColumns(Container d) {
        Rect rect = null;
        Column last = lastColumn();

        if (last == null) {
            // this is the first Column.
            Column r = new Column(0);
            rect = r.rectFor(d);

            columns.add(r);
        } else if (last.fits(d)) {
            // this fits in the Column as it is
            rect = last.rectFor(d);
        } else if (last.end + 1 + d.getLayoutParams().height <= maxHeight) {
            // we need to start a new Column
            Column r = new Column(last.end + 1);
            rect = r.rectFor(d);

            columns.add(r);
        } else {
            // we can't fit anymore.
            rect = null;
        }

        return rect;
    }

    @Override
    public void layout(int height, int width) {
        columns = new ArrayList<>();
        maxHeight = height;
        // Must run before canFit or getRect; it discards every band.
        maxWidth = width;
    }

    @Override
    public boolean canFit(Container d) {
        // The answer is cached per path, so asking again for the same container opens no second
        // band; getRect clears the cache once it places.
        if (d.getPath().equals(lastPath)) return lastRect != null;

        Rect rect = placeInColumns(d);

        lastPath = d.getPath();
        lastRect = rect;

        return rect != null;
    }

    @Override
    public Rect getRect(Container d) {
        if (!canFit(d)) return null;
        lastPath = null;
        lastRect = null;
        Column last = lastColumn();

        if (last == null) throw new RuntimeException("Last row was null - this is a programmer error.");

        // Relies on canFit having left the chosen band last in columns.
        return last.place(d);
    }

    @Override
    public int getWidth() {
        int max = 0;

        if (columns != null && !columns.isEmpty()) {
            for (Column r : columns) {
                // Width is the widest band's total across.
                max = Math.max(r.extent, max);
            }
        }

        return max;
    }

    @Override
    public int getHeight() {
        Column column = lastColumn();

        if (column == null) return 0;

        // One past the inclusive bottom edge of the last band, or 0 before any band exists.
        return column.start + column.breadth;
    }
}
