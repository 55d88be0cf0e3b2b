/*
 * Holds one reference from a flow element to another through a connector, together with its label,
 * content and parsed formula; lookups scan a list by integer key.
 */
package app.flow.step;

import app.engine.StringPair;
import app.formula.FormulaParser;

import java.util.List;

/**
 * References an element and its connector.
 */
public class ItemRef {
    public String source;
    public int key = 0;
    public StringPair connector;
    public String label;
    public String content;
    public FormulaParser formula;

    /**
     * Scans in list order and returns the first entry whose key equals searchKey; an empty list or
     * no match gives null.
     */
    public static ItemRef findByKey(List<ItemRef> list, int searchKey) {
        for (int i = 0; i < list.size(); i++) {
            ItemRef cmdRef = list.get(i);
            if (cmdRef.key == searchKey) {
                return cmdRef;
            }
        }
        return null;
    }
}
