/*
 * Assigns a resolved value to a named property through the root container's PropertyManager, and
 * can also register the target container under a new state name. When the property name starts
 * with DATASOURCE and ends with QUERY, single quotes in the value are doubled, both when form
 * parameters are substituted and when the value is resolved. The target defaults to the running
 * container when resolveTarget finds none.
 */
package com.obsavio.android.action;

import com.obsavio.android.container.Container;
import com.obsavio.android.core.PropertyManager;
import com.obsavio.android.util.EncodeUtil;
import com.obsavio.android.util.Logger2;
import com.obsavio.android.cache.HttpRuntimeException;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AssignAction extends Action {

    public AssignAction(ActionManager actionManager, Action parent, Map<String, String> attrs) {
        super(actionManager, parent, attrs);
    }

    /**
     * Only values that contain an underscore are scanned. Each form parameter whose name starts
     * with an underscore and appears in the value is replaced by its form value. With no
     * `property` attribute the map is returned unchanged.
     */
    @Override
    protected Map<String, String> substituteProperties(Map<String, String> properties,
                                                       Map<String, String> formParams) {
        String property = this.properties.getString("property", getActiveContainer());
        Set<String> keys = this.properties.getAttributes().keySet();
        if (property == null) return properties;

        for (String key : keys) {
            String value = properties.get(key);
            if (!value.contains("_")) continue;

            for (String param : formParams.keySet()) {
                if (!param.startsWith("_")) continue;

                if (value.contains(param)) {
                    String substitution = formParams.get(param);
                    if (property.toUpperCase(Locale.US).startsWith("DATASOURCE") &&
                        property.toUpperCase(Locale.US).endsWith("QUERY")) {
                        // The regex replacement `\'\'` yields two literal quotes, so O'Brien
                        // becomes O''Brien before it goes into a query value.
                        substitution = substitution.replaceAll("'", "\\'\\'");
                    }
                    value = value.replace(param, substitution);
                }
            }
            // The map passed in is changed in place, and that same map is also the return value.
            properties.put(key, value);
        }

        return properties;
    }

    @Override
    public void run2(Container container) {
        try {
            // A missing `property` or `value` only skips the assignment; the `tostate` handling
            // below still runs.
            if (!properties.hasAttribute("property") || !properties.hasAttribute("value")) {
                Logger2.warn("Assign", "The `assign` tag requires both a `property` and a `value`:  %s", this);
            } else {
                applyAttributes();

                PropertyManager manager = getRootContainer().getPropertyManager();
                String propertyNameForm = properties.getString("property", container);
                boolean dsQuery = (propertyNameForm.toUpperCase(Locale.US).startsWith("DATASOURCE") &&
                                   propertyNameForm.toUpperCase(Locale.US).endsWith("QUERY"));

                // The dsQuery flag is passed through to both the read and the resolve step, so
                // query values are escaped in both places.
                String propertyValueForm = properties.getString("value", container, dsQuery);
                String propertyName = manager.resolve(propertyNameForm, container);
                String propertyValue;

                try {
                    if (dsQuery)
                        propertyValue = manager.resolveEscaped(propertyValueForm, container);
                    else
                        propertyValue = manager.resolve(propertyValueForm, container);
                } catch (HttpRuntimeException hre) {
                    // If resolving fails with an HTTP runtime error, the unresolved form is stored
                    // as it is rather than aborting the assignment.
                    propertyValue = propertyValueForm;
                }

                if (hasAttribute("encoding")) {
                    // The optional `encoding` attribute is applied after resolution, so the
                    // encoded text is what gets assigned.
                    propertyValue = EncodeUtil.encode(getAttribute("encoding"), propertyValue);
                }

                // Support for setting a different target for assignment management
                Container target = resolveTarget();
                if (target == null) target = container;
                manager.assign(propertyName, propertyValue, target);

                Logger2.verbose("Assign", String.format("Container %s (%s) assigned %s to %s.",  container.getPath(),
                                getContainer().hashCode(), propertyName, propertyValue));
            }

            if (properties.hasAttribute("tostate")) {
                Container toStateTarget = resolveTarget();
                if (toStateTarget == null) toStateTarget = container;

                if (properties.hasAttribute("tostate")) {
                    String newState = properties.getString("tostate", toStateTarget);
                    if (newState != null && newState.length() > 0) {
                        // Registers the target in its parent container under the new state name; a
                        // null or empty name registers nothing.
                        toStateTarget.getParentContainer().registerContainer(newState, toStateTarget);
                    }
                }
            }
        }
        finally {
            // Completion runs in finally, so the container is completed even if resolution or
            // assignment throws.
            complete(container);
        }
    }
}
