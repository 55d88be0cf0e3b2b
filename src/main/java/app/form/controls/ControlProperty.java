/*
 * Describes one editable control property: a name, an integer kind, flags and a special marker,
 * with the kind mapped to a category.
 */
package app.form.controls;

final public class ControlProperty {
    /**
     * Passes special as false and the third argument as flags.
     */
    public ControlProperty(String n, int prop_kind, int defStr) {
        this(n, prop_kind, defStr, false);
    }

    public String name;

    private int kind;

    private int flags;

    private boolean special;

    // Maps the property kind to its category.
    public int getCategory() {
        // Kind 7 yields 1, kind 3 yields 2 and kind 5 yields 3; unlisted kinds reach 0.
        switch (kind) {
        case 9:
        case 1:
        case 6:
        case 7:
            return 1;
        case 2:
        case 3:
        case 4:
            return 2;
        case 5:
            return 3;
        }
        return 0;
    }

    public int getFlags() {
        return flags;
    }

    public boolean getSpecial() {
        return special;
    }

    public ControlProperty(String n, int pk, int fl, boolean sp) {
        name = n;
        setKind(pk);
        flags = fl;
        special = sp;
    }

    public void setKind(int pk) {
        kind = pk;
    }

}
