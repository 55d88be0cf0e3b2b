/*
 * Every constructor ends in the protected four-argument one. It builds the key "name formIndex",
 * the base ScaledElement from getDimensions(true) and the override ScaledElement from
 * getDimensions(false). Every size, position, visibility and enabled accessor goes through
 * styleFor, so one boolean decides which style answers. resolve and resolveWithStack record the
 * label of the first selector that accepts a prefix. lookup later reads that record and wraps it
 * in a ProfileItem, so a prefix must be resolved before lookup can return anything for it.
 */
package com.brinetia.mobileclient.ui.component;

import com.brinetia.mobileclient.ui.ScaledElement;

import app.login.ProfileItem;
import app.flow.step.FormItem;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.ViewSettings;

import java.util.HashMap;
import java.util.Stack;

/**
 * Base for chart parts: a key built from name and form index, the source item, labels resolved by
 * prefix, and up to two styles.
 */
public class ChartComponent {

    /**
     * Colour fields hold text labels with "default" until set; TableComponent writes its header
     * and text labels into the inherited backgroundColor and foregroundColor.
     */
    public String backgroundColor = "default";

    public String foregroundColor = "default";

    public boolean borders = false;

    public boolean fixedWidth = false;

    public boolean fixedHeight = false;

    public boolean fixedTop = false;

    public boolean fixedLeft = false;
    public String bordersColor = "default";
    public int strokeWidth = 2;
    public float opacity = 100f;

    /**
     * The key is the asset name, a space and the form index: name "chart" with index 3 gives
     * "chart 3". lookup passes it as the first ProfileItem argument.
     */
    public String key;

    public ItemBase element;

    /**
     * Maps each resolved prefix to the label of the selector that matched it; a later successful
     * resolve of the same prefix replaces the entry.
     */
    private HashMap<String, String> resolvedValues;

    /**
     * Either style stays null when there is no source item or when getDimensions returns null for
     * that flag.
     */
    private ScaledElement baseStyle;

    private ScaledElement overrideStyle;


    public ChartComponent(ItemBase source, int formIndex) {
        // The form index goes to the three-argument constructor, with a minimum height of
        // 0.
        this(source, formIndex, 0);
    }

    // Uses the base style when asked for it or when there is no override style
    private ScaledElement styleFor(boolean baseQualifier) {
        // With both styles present, false picks the override and true picks the base. With no
        // override, both values pick the base.
        return overrideStyle == null || baseQualifier ? baseStyle : overrideStyle;
    }

    /**
     * Only the given item is tried, because no selector stack is passed.
     */
    public boolean resolve(String prefix, ItemBase styleSource) {
        return resolveWithStack(prefix, styleSource, null);
    }

    public int getHeight(boolean baseQualifier) {
        return styleFor(baseQualifier).getHeight();
    }

    public int getLeft(boolean baseQualifier) {
        return styleFor(baseQualifier).getLeft();
    }

    public int getTop(boolean baseQualifier) {
        return styleFor(baseQualifier).getTop();
    }

    public boolean isShown(boolean baseQualifier) {
        return styleFor(baseQualifier).isVisible();
    }

    public boolean isEnabledFor(boolean baseQualifier) {
        return styleFor(baseQualifier).isEnabled();
    }

    protected ChartComponent(ItemBase source, int formIndex, int minHeight) {
        // The source label becomes the asset name, so source must not be null on this path.
        this(source.getLabel(), formIndex, source, minHeight);
    }

    /**
     * The primary element is tried first, then the stack in its iteration order, which for
     * java.util.Stack runs from bottom to top. The first selector to accept the prefix stores its
     * label and ends the search. On no match the method returns false and leaves resolvedValues
     * unchanged.
     */
    public boolean resolveWithStack(String prefix, ItemBase primaryElement, Stack<NamedSelector> itemStack) {
        if ( primaryElement.select(prefix) ) {
            resolvedValues.put(prefix, primaryElement.getLabel());
            return true;
        } else {
            if (itemStack != null) {
                for (NamedSelector element : itemStack) {
                    if (element.select(prefix)) {
                        resolvedValues.put(prefix, element.getLabel());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean setLeft(int value, boolean baseQualifier) {
        return styleFor(baseQualifier).setLeft(value);
    }

    public boolean setTop(int value, boolean baseQualifier) {
        return styleFor(baseQualifier).setTop(value);
    }

    public boolean setWidth(int value, boolean baseQualifier) {
        return styleFor(baseQualifier).setWidth(value);
    }

    public ChartComponent(String assetName, int formIndex) {
        // With a null source no ScaledElement is built, so only the key and the empty
        // resolvedValues map are set.
        this(assetName, formIndex, null, 0);
    }

    public void setEnabled(boolean on, boolean baseQualifier) {
        styleFor(baseQualifier).setEnabled(on);
    }

    protected ChartComponent(String assetName, int formIndex, ItemBase source, int minHeight) {
        this.key = String.format("%s %d", assetName, formIndex);
        this.element = source;
        this.resolvedValues = new HashMap();
        // Each style is built only when its own getDimensions call returns settings, so an item
        // can have a base style without an override.
        if (source != null) {
            ViewSettings settings = source.getDimensions(true);
            if (settings != null) {
                this.baseStyle = new ScaledElement(settings, source, minHeight);
            }
            settings = source.getDimensions(false);
            if (settings != null) {
                this.overrideStyle = new ScaledElement(settings, source, minHeight);
            }
        }
    }

    public ProfileItem lookup(String idSuffix) {
        // Null comes back for any prefix that no resolve call has matched.
        String value = resolvedValues.get(idSuffix);
        if (value != null) {
            ProfileItem profileValue = new ProfileItem(key, idSuffix);
            profileValue.note = value;
            return profileValue;
        }
        return null;
    }

    public int getWidth(boolean baseQualifier) {
        return styleFor(baseQualifier).getWidth();
    }

    public boolean setHeight(int value, boolean baseQualifier) {
        return styleFor(baseQualifier).setHeight(value);
    }

    public void setVisible(boolean on, boolean baseQualifier) {
        styleFor(baseQualifier).setVisible(on);
    }

    public void applyStyle(ScaledElement.Size size, boolean applyBase, FormItem nativeElement, boolean changing) {
        // applyBase picks the style and is also handed to setInputSize, so the chosen style is
        // told which role it is playing.
        styleFor(applyBase).setInputSize(size, nativeElement, changing, applyBase);
    }

    // Checks the base and the override style alike
    public boolean setMinHeight(int value) {
        // True if either style changed; a missing style counts as unchanged.
        boolean modified = false;
        if (baseStyle != null) {
            modified = baseStyle.setMinHeight(value);
        }
        if (overrideStyle != null) {
            // The |= runs setMinHeight on the override even when the base already changed: base
            // true and override false still returns true, and both styles get the new minimum.
            modified |= overrideStyle.setMinHeight(value);
        }
        return modified;
    }

}
