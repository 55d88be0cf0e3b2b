/*
 * A Vector of FlowItem pages with lookups by handle, matched against each item's label, and by
 * index.
 */
package app.engine;

import app.flow.step.FlowItem;

import java.util.Vector;

public class PageList extends Vector<FlowItem> {
    /**
     * Scans in order and returns the first item whose label equals the handle, or null;
     * indexOfHandle returns that position, or -1.
     */
    public FlowItem findByHandle(String handle) {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            FlowItem pg = this.elementAt(i);
            if (pg.getLabel()
                  .equals(handle)) {
                return pg;
            }
        }
        return null;
    }
    
    public int indexOfHandle(String handle) {
      int size = this.size();
      for (int i = 0; i < size; i++) {
          FlowItem pg = this.elementAt(i);
          if (pg.getLabel()
                .equals(handle)) {
              return i;
          }
      }
      return -1;
  }
    
    /**
     * Out-of-range indexes, negative or past the end, give null instead of an exception.
     */
    public FlowItem getAt(int ndx) {
        if ((ndx >= 0) && (this.size() > ndx)) {
            return this.elementAt(ndx);
        }
        return null;
    }
}
