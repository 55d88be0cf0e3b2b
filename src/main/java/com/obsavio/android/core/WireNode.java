/*
 * Represents a named tree node with optional text, string attributes and an ordered list of
 * children. A node can be deep-copied, compared structurally, printed as an indented tag outline
 * and sent through a Parcel. The Parcel form is a Bundle holding name, text, an attributes Bundle
 * and the children list. Android writes that list recursively because each child is itself a
 * WireNode Parcelable.
 */
package com.obsavio.android.core;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WireNode implements Parcelable {
    private final String name;
    private String text;
    private Map<String, String> attributes;
    private ArrayList<WireNode> children;

    public static final Creator<WireNode> CREATOR;

    static {
        CREATOR = new Creator<WireNode>() {
            @Override
            public WireNode createFromParcel(Parcel source) {
                return new WireNode(source);
            }

            @Override
            public WireNode[] newArray(int size) {
                return new WireNode[size];
            }
        };
    }

    public WireNode(String name) {
        this.name = name;
        this.attributes = new HashMap<String, String>();
        this.children = new ArrayList<WireNode>();
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Returns a fresh copy on every call, so edits to the returned map don't reach this node;
     * setAttribute changes the node's own map.
     */
    public Map<String, String> getAttributes() {
        return copyMap(attributes);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns a snapshot array, so children added or removed later don't change an array already
     * handed out.
     */
    public WireNode[] getChildren() {
        WireNode[] children = new WireNode[this.children.size()];
        this.children.toArray(children);
        return children;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike getAttributes, this keeps the caller's map itself, so later changes to that map show
     * up in the node.
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * List removal uses equals, so the first child that compares equal to the argument is removed,
     * not necessarily the same instance.
     */
    public boolean removeChild(WireNode child) {
        if (!children.remove(child)) {
            Logger2.warn("WireNode", "Couldn't remove child node: `%s`.", child);
            return false;
        }

        child.setParent(null);
        return true;
    }

    public void addChild(WireNode child) {
        children.add(child);
        child.setParent(this);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the names first, then each of this node's attributes against the other node's
        // value, then this node's children in order. Keys or trailing children found only on the
        // other node are not checked.
        if (!(o instanceof WireNode))
            return false;

        WireNode other = (WireNode) o;
        if (this.name == null && other.getName() != null)
            return false;

        if (this.name != null && !this.name.equals(other.getName()))
            return false;

        for (String key : attributes.keySet()) {
            if (!other.getAttributes().containsKey(key))
                return false;

            if (!other.getAttribute(key).equals(attributes.get(key)))
                return false;
        }

        if (this.children == null && other.children != null) return false;

        int myCount = (this.children != null) ? this.children.size() : 0;

        for (int i = 0; i < myCount; i++) {
            if (i >= other.children.size() || !this.children.get(i).equals(other.children.get(i)))
                return false;
        }

        return true;
    }

    private Map<String, String> copyMap(Map<String, String> original) {
        HashMap<String, String> copy = new HashMap<String, String>();
        for (String key : original.keySet()) {
            copy.put(key, original.get(key));
        }

        return copy;
    }

    public String getText() {
        return text;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    /**
     * Removes all children from this node.  Name, text and attributes are
     * left untouched.
     */
    public void clearChildren() {
        // A new list replaces the old one, so arrays returned earlier by getChildren keep their
        // contents.
        children = new ArrayList<WireNode>();
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return formatNode(0);
    }

    /**
     * Indents by two spaces per level and prints only opening tags with their attributes; text is
     * left out. Example: a node a with one child b that has k=v gives the line <a> followed by the
     * line <b k='v'> indented by two spaces.
     */
    private String formatNode(int blanks) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < blanks; i++)
            sb.append("  ");

        sb.append("<");
        sb.append(name);
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                sb.append(" ");
                sb.append(key);
                sb.append("='");
                sb.append(attributes.get(key));
                sb.append("'");
            }
        }
        sb.append(">");
        sb.append("\n");

        if (children != null) {
            for (WireNode child : children) {
                if (child == null)
                    sb.append("<null child>");
                else
                    sb.append(child.formatNode(blanks + 1));
            }
        }

        return sb.toString();
    }

    void setParent(WireNode parent) {
    }

    public void setDepth(int i) {
    }

    /**
     * Copies name, text and attributes, then recurses into each child, so the copy shares no nodes
     * or maps with the source.
     */
    public WireNode(WireNode copyFrom) {
        name = copyFrom.name;
        text = copyFrom.text;

        attributes = new HashMap<String, String>();
        for (String key : copyFrom.attributes.keySet()) {
            attributes.put(key, copyFrom.attributes.get(key));
        }

        children = new ArrayList<WireNode>();
        for (WireNode childToCopy : copyFrom.getChildren()) {
            WireNode childCopy = new WireNode(childToCopy);
            addChild(childCopy);
        }
    }

    private WireNode(Parcel source) {
        // The class loader is passed so the Bundle can rebuild the WireNode children stored inside
        // it.
        Bundle b = source.readBundle(WireNode.class.getClassLoader());
        this.name = b.getString("name");
        this.text = b.getString("text");
        this.children = b.getParcelableArrayList("children");

        Bundle attrBundle = b.getBundle("attributes");
        this.attributes = new HashMap<String, String>();
        for (String key : attrBundle.keySet()) {
            this.attributes.put(key, attrBundle.getString(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The keys written here must match the ones read back in the Parcel constructor.
        Bundle b = new Bundle();
        b.putString("name", name);
        b.putString("text", text);
        b.putParcelableArrayList("children", children);
        Bundle attrBundle = new Bundle();
        for (String attrName : attributes.keySet()) {
            attrBundle.putString(attrName, attributes.get(attrName));
        }
        b.putBundle("attributes", attrBundle);
        dest.writeBundle(b);
    }
}
