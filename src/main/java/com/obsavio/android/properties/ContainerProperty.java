package com.obsavio.android.properties;

import com.obsavio.android.container.Container;
import com.obsavio.android.properties.PropertySet.PropertyType;

/**
 * Property type for a container, stored by name. This does payload resolution
 * when you call getValue().
 */
public class ContainerProperty extends Property<Container> {
    private String containerName;

    private final Container container;

    /**
     * Constructs a new instance with the given name and access.
     *
     * @param name Name of this property.
     * @param access Access to this property.
     */
    public ContainerProperty(String name, Access access, Container container) {
        super(name, access);
        this.container = container;
    }

    @Override
    public PropertyType getType() {
        return PropertyType.Container;
    }

    @Override
    protected Container parseValue(String attributeValue) {
        containerName = attributeValue;
        // The name is resolved relative to the owning container.
        return container.findContainer(containerName);
    }

    @Override
    public Container getValue() {
        // The value is never cached. Each call resolves the stored name again, so the result
        // follows later changes to the container tree.
        super.getValue();
        return parseValue(containerName);
    }
}
