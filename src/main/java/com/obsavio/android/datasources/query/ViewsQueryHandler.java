/*
 * Describes one container for the debugger. It finds the container at the "path" parameter, reads
 * its wire node's attributes and lists its direct children. The output is a one-element JSON array
 * holding an object with an "attributes" array and a "children" array, each made of name/value
 * objects, passed to this handler's DebugDataSource provider. If the container or its wire node
 * can't be found, handle logs and returns before parseJson, so nothing is sent for that query.
 */
package com.obsavio.android.datasources.query;

import com.obsavio.android.core.WireNode;
import com.obsavio.android.container.Container;
import com.obsavio.android.datasources.DataSource;
import com.obsavio.android.datasources.DebugDataSource;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Debug query handler for containers and their children
 */
public class ViewsQueryHandler extends QueryHandler {

    //#######################################################################
    // Initialization
    //#######################################################################
    /**
     * Creates a new task
     */
    public ViewsQueryHandler(DataSource dataSource) {
        super(dataSource);
    }

    //#######################################################################
    // Querying
    //#######################################################################

    @Override
    public void handle(QueryParameters params) {
        // A query without "path" inspects "/", and a supplied path always wins because getString
        // checks the query's own parameters before the defaults.
        params.setDefault("path", "/");

        String path = params.getString("path");

        Container container = ApplicationContext.getInstance().getContainer().findContainer(path);
        if (container == null) {
            Logger2.warn("ViewsQueryHandler", "Couldn't find a container at path %s.", path);
            // Returning here skips parseJson, so the provider receives no output at all rather
            // than an empty array.
            return;
        }

        WireNode node = container.getWireNode();
        if (node == null) {
            Logger2.error("ViewsQueryHandler", "WireNode was null for container %s.", container);
            return;
        }

        JSONArray attributes = new JSONArray();
        for (String key : node.getAttributes().keySet()) {
            // The key set only drives the loop; each value is fetched through getAttribute.
            String value = node.getAttribute(key);

            JSONObject object = new JSONObject();
            try {
                object.put("name", key);
                object.put("value", value);
                // A pair reaches the array only if both puts succeed; a failure is logged and that
                // attribute is skipped.
                attributes.put(object);
            } catch (JSONException ex) {
                Logger2.error("ViewsQueryHandler", ex, "Error translating wire node attribute into JSON: %s=%s: %s.", key, value, ex.getMessage());
            }
        }

        JSONArray children = new JSONArray();
        // Only direct children are listed, by name and string form, with none of their own
        // attributes or descendants.
        for (Container child : container.getChildrenArray()) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", child.getName());
                // The "value" field reuses the name/value shape of the attributes, holding the
                // child's toString text.
                object.put("value", child.toString());
                children.put(object);
            } catch (JSONException ex) {
                Logger2.error("ViewsQueryHandler", ex, "Error translating child container into JSON: %s (%s).", child.toString(), ex.getMessage());
            }
        }

        JSONObject root = new JSONObject();

        try {
            root.put("attributes", attributes);
            root.put("children", children);
        } catch (JSONException ex) {
            // If either put fails, the root object is still sent with whatever keys were set.
            Logger2.error("ViewsQueryHandler", ex, "Error adding container JSON array: %s (%s)", container.toString(), ex.getMessage());
        }

        // Wrapping the single root object in an array keeps the same parseJson input shape as the
        // other handlers, which all pass a JSON array.
        JSONArray output = new JSONArray();
        output.put(root);
        ((DebugDataSource)dataSource.getProvider()).parseJson(output.toString());
    }
}
