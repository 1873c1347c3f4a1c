// Working replacement of the Molang library's object value (a value with named members).
package org.redlance.mocha.runtime.value;

import java.util.Map;

@FunctionalInterface
public interface ObjectValue extends Value {

    /**
     * The member of that name, or null when there is none.
     */
    ObjectProperty getProperty(String name);

    default Value get(final String name) {
        final ObjectProperty property = getProperty(name);
        return property == null ? Value.nil() : property.value();
    }

    /**
     * Binds a member; false when this object takes no writes.
     */
    default boolean set(final String name, final Value value) {
        return false;
    }

    default Map<String, ObjectProperty> entries() {
        return Map.of();
    }

}
