/*
 * Packs containers into a fixed-size area by tracking a skyline: a sorted set of horizontal
 * ranges, each holding the lowest occupied y under it, with -1 meaning nothing has been placed
 * there yet. Callers run layout first, then canFit to test a container and getRect to commit it.
 * Each request starts as a rectangle at the cursor. The grid tries a gap under a lower range
 * first, then wrapping to the left edge when the rectangle runs past the right side, then stacking
 * under its own span. Committing moves the cursor and rewrites the covered ranges.
 */
package com.obsavio.android.container.collection;

import android.graphics.Rect;

import com.obsavio.android.container.Container;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class GridFillAlgorithm extends FillAlgorithm {
    /**
     * Created by layout; isLaidOut reports whether it exists, and canFit, getRect and the size
     * getters read it.
     */
    private FillGrid grid;

    /**
     * Where the next request's top-left corner is tried; recordPlacement advances it.
     */
    private int cursorX;
    private int cursorY;

    /**
     * Cache of the last rectangle asked for and the answer found, so a getRect that follows canFit
     * for the same container reuses the answer instead of searching again.
     */
    private Rect lastRect;
    private Rect lastResult;

    /**
     * One skyline segment covering x from start to end inclusive, with bottom as the lowest
     * occupied y over it.
     */
    private class GridRange implements Comparable {
        final int start;
        final int end;
        final int bottom;

        GridRange(int start, int end, int bottom) {
            this.start = start;
            this.end = end;
            this.bottom = bottom;
        }

        @Override
        public int compareTo(final Object o) {
            if (!(o instanceof GridRange)) return Integer.MAX_VALUE;

            GridRange other = (GridRange) o;
            // Ordering uses start alone, so the TreeSet treats two ranges with the same start as
            // equal and ignores adding the second; insertRange therefore removes overlapped ranges
            // before adding.
            int result = start - other.start;

            return result;
        }

        @Override
        public String toString() {
            return String.format("(%d-%d: %d)", start, end, bottom);
        }
    }

    private class FillGrid {
        int maxY;
        int maxX;

        int heightLimit;
        int widthLimit;

        /**
         * Kept sorted by start, so iteration runs from left to right.
         */
        final SortedSet<GridRange> ranges = Collections.synchronizedSortedSet(new TreeSet<>());

        FillGrid(int width, int height) {
            maxY = -1;
            maxX = 0;
            heightLimit = 0;
            widthLimit = 0;

            // The whole width starts as one empty range at bottom -1, so the first placement lands
            // at y 0.
            ranges.add(new GridRange(0, width, -1));

            this.maxY = -1;
            this.widthLimit = width;
            this.heightLimit = height;
        }

        /**
         * Collects ranges whose bottom lies in [minHeight, maxHeight).
         */
        private List<GridRange> rangesStartingIn(int minHeight, int maxHeight) {
            List<GridRange> rangesFound = new ArrayList<>();

            for (GridRange item : ranges) {
                if (item.bottom >= minHeight && item.bottom < maxHeight) {
                    rangesFound.add(item);
                }
            }

            return rangesFound;
        }

        /**
         * Stacks the rectangle directly under the highest occupied bottom across its own x span.
         */
        private Rect placeBelow(Rect r) {
            int top = maxBottomIn(r.left, r.right);
            top++;

            if (top + r.height() >= heightLimit) return null; // we don't fit vertically.
            if (r.right >= widthLimit) return null; // we don't fit, because we're really wide

            return new Rect(r.left, top, r.right, (top + r.height()));
        }

        /**
         * Try to place the rectangle directly below one of the ranges whose bottom lies above its top.
         * Returns null if no such spot is found.
         */
        private Rect findFit(Rect r) {
            // Candidates are ranges whose bottom is above r.top - 1, meaning there is open space
            // above the cursor row.
            List<GridRange> candidatePlaces = rangesStartingIn(-1, r.top - 1);

            for (GridRange item : candidatePlaces) {
                // A range as wide as the rectangle takes it right under its bottom, provided the
                // rectangle ends above the cursor row.
                if ((item.end - item.start) >= r.width()) {
                    if ((item.bottom + r.height()) < cursorY) return new Rect(item.start, item.bottom + 1,
                        item.start + r.width(), item.bottom + r.height() + 1);
                }

                boolean fitWidth = (item.start + r.width() <= widthLimit);

                // Every range under the proposed span must leave at least r.height() of room above
                // cursorY, or this start is rejected.
                List<GridRange> toll = overlappingRanges(item.start, item.start + r.width());

                if (fitWidth) {
                    for (GridRange tollItem : toll) {
                        if ((cursorY - tollItem.bottom) < r.height()) fitWidth = false;
                    }
                }

                /* if we found a spot, return it */
                if (fitWidth) {
                    // Sits under the highest bottom across the span, so it overlaps nothing
                    // already placed.
                    int top = maxBottomIn(item.start, item.start + r.width()) + 1;
                    return new Rect(item.start, top, (item.start + r.width()),
                        (top + r.height()));
                }
            }

            return null;
        }

        private Rect placeAtLeft(Rect r) {
            /*
             * We're trying to look for the bottom immediately in a vertical line from left to bottom
             *   ...and then put the top left of the placed rectangle immediately below the bottom of that line.
             */

            int top = maxBottomIn(0, r.width());
            top++;

            // Wraps to x 0 under the highest bottom across [0, width]; it returns null once the
            // rectangle would reach heightLimit.
            if ((top + r.height()) >= heightLimit) return null; // we don't fit

            return new Rect(0, top, r.width(), top + r.height());
        }

        /**
         * Returns the bottom of the first range in start order that covers point, or 0 when none
         * does.
         */
        int bottomAt(int point) {
            for (GridRange i : ranges) {
                if (i.start <= point && i.end >= point) {
                    return i.bottom;
                }
            }

            return 0;
        }

        /**
         * Replaces the ranges touching [start, end] with up to three pieces: a left remainder, the
         * new range, and a right remainder. Example: with one range (0-100: -1), inserting (0, 9,
         * 19) gives (0-9: 19) and (10-100: -1).
         */
        void insertRange(int start, int end, int bottom) {
            // sanity check this.
            if (start < 0 || end > widthLimit) throw new RuntimeException(
                String.format("Tried to add an invalid range (%d-%d, %d).", start, end, bottom));

            List<GridRange> overlap = overlappingRanges(start, end);

            int minX = minStart(overlap);
            int maxX = maxEnd(overlap);

            // Bottoms are read before removeAll, because once the overlapped ranges are gone these
            // lookups would no longer find them.
            int minYMagic = bottomAt(minX);
            int maxYMagic = bottomAt(maxX);

            // okay.  This is what we need:
            //  - an interval before the overlapping range
            removeAll(overlap); // do this before we add the new one.
            if (start > minX) ranges.add(new GridRange(minX, start - 1, minYMagic));
            //  - the new one

            ranges.add(new GridRange(start, end, bottom));

            //  - a new one after the overlapping range
            if (end < maxX) ranges.add(new GridRange(end + 1, maxX, maxYMagic));

            maxY = Math.max(maxY, bottom);
            this.maxX = Math.max(this.maxX, end);

            Logger2.info("FillAlgorithmDefault", "New grid range: %s", grid);
        }

        /**
         * Collects every range sharing at least one x value with the inclusive span [start, end].
         */
        List<GridRange> overlappingRanges(int start, int end) {
            List<GridRange> found = new ArrayList<>();

            for (GridRange item : ranges) {
                if ((item.end < start) || (item.start > end)) continue;
                if (item.start <= end || item.end <= start || item.start >= start || item.end >= end) {
                    found.add(item);
                }
            }

            return found;
        }

        int maxEnd(List<GridRange> items) {
            int max = -1;
            for (GridRange r : items) {
                if (r.end <= max) continue;
                max = r.end;
            }
            return max;
        }

        int minStart(List<GridRange> items) {
            int min = Integer.MAX_VALUE;
            for (GridRange r : items) {
                if (r.start >= min) continue;
                min = r.start;
            }
            return min;
        }

        void removeAll(List<GridRange> ranges) {
            for (GridRange r : ranges) {
                this.ranges.remove(r);
            }
        }

        /**
         * Returns -1 when no range overlaps the span, so callers adding 1 start at y 0.
         */
        int maxBottomIn(final int minX, final int maxX) {
            int max = -1;
            List<GridRange> ok = overlappingRanges(minX, maxX);

            for (GridRange r : ok) {
                max = Math.max(r.bottom, max);
            }

            return max;
        }

        @Override
        public String toString() {
            return ranges.toString();
        }

        Rect placeRect(Rect r) {
            if (r == null) return null;

            // Same request as last time, so the cached answer is returned, which may be null.
            if (r.equals(lastRect)) return lastResult;

            Logger2.info("FillAlgorithmDefault", "Grid range [start]: %s", grid);

            Logger2.info("FillAlgorithmDefault", "Adding rectangle: %s", r);

            Rect result = findFit(r);

            // Wrapping to the left edge is tried when the cursor rectangle runs past the right
            // side; stacking under its own span comes last.
            if (result == null && r.right >= widthLimit) result = placeAtLeft(r);
            if (result == null) result = placeBelow(r);

            Logger2.info("FillAlgorithmDefault", "Added at: %s.", result);

            lastRect = r;
            lastResult = result;

            return result;
        }

        /**
         * A placement at x 0 below the top moves the cursor down to its row. A placement at the
         * cursor or at x 0 moves cursorX just past its right edge; for example, a rectangle at
         * left 0 and right 10 sets cursorX to 11.
         */
        void recordPlacement(Rect r) {
            if (r.left == 0 && r.top != 0) {
                cursorY = r.top;
            }

            if (cursorX == r.left || r.left == 0) {
                cursorX = r.right + 1;
            }

            insertRange(r.left, r.right, r.bottom);
        }
    }

    public GridFillAlgorithm() {
        new HashMap<>();
    }

    @Override
    public boolean isLaidOut() {
        return grid != null;
    }

    @Override
    public void layout(int height, int width) {
        grid = new FillGrid(width, height);
    }

    @Override
    public boolean canFit(Container d) {
        // A container without layout params is reported as not fitting.
        if (d.getLayoutParams() == null) return false;
        // Inclusive corners: at cursor (0, 0), a 10 by 20 container gives (0, 0, 9, 19).
        Rect r = new Rect(cursorX, cursorY, cursorX + d.getLayoutParams().width - 1,
            cursorY + d.getLayoutParams().height - 1);

        return grid.placeRect(r) != null;
    }

    @Override
    public Rect getRect(Container d) {
        Rect r = new Rect(cursorX, cursorY, cursorX + d.getLayoutParams().width - 1,
                cursorY + d.getLayoutParams().height - 1);

        // Matches the rectangle canFit just tested, so its cached result is committed without
        // another search.
        if (r.equals(lastRect)) {
            grid.recordPlacement(lastResult);
            r = lastResult;
        } else {
            r = grid.placeRect(r);
            if (r == null) throw new RuntimeException(
                String.format("Couldn't add this container.  Please check with `canAdd()`: %s.", d)
            );

            grid.recordPlacement(r);
        }

        // Clears the cache so a later request that happens to be identical is searched afresh
        // against the updated ranges.
        lastRect = null;

        return r;
    }

    @Override
    public int getWidth() {
        // One past the inclusive right edge of the widest placement; layout must have run first.
        return grid.maxX + 1;
    }

    @Override
    public int getHeight() {
        // One past the inclusive bottom edge; 0 until something is placed.
        return grid.maxY + 1;
    }
}
