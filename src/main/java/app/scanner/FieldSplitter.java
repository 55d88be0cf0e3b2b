/*
 * Walks a list of strings one at a time, splitting each at its first delimiter into a key and a
 * value that getKey and getValue return after each next() call.
 */
package app.scanner;

import java.util.ArrayList;

public final class FieldSplitter {
    private ArrayList<String> l = null;
    private char delim;
    private int index = -1;
    private String key = null;
    private String value = null;
    
    public FieldSplitter(ArrayList<String> l, char delim) {
        // A null list is replaced by an empty one, so the first next() returns false.
        this.l = (l == null) ? new ArrayList<String>() : l;
        this.delim = delim;
        index = -1;
        key = value = null;
    }
    
    public String getKey() { return key; }
    public String getValue() { return value; }
    
    /**
     * Each call moves forward one entry; past the end it returns false and clears both fields.
     * With '=', "a=b=c" gives key "a" and value "b=c", while "a" gives key "a" and value null.
     */
    public boolean next() {
        index++;
        boolean b = ( index < l.size() ) ? true : false;
        if (b) {
            String e = l.get(index);
            int p = e.indexOf(delim);
            if (p < 0) {
                key  = e;
                value = null;
            } else {
                key = e.substring(0, p);
                value = e.substring(p + 1);
            }
        } else
            key = value = null;
        return b;
    }
    
    /**
     * Null-safe equality: before the first next() or after the end, key is null, so isKey(null)
     * returns true.
     */
    public boolean isKey(String s) {
        return(
            ( ( key == null ) && ( s == null ) )
            ||
            ( ( key != null ) && ( s != null ) && ( key.equals(s) ) )
        );
    }
}
