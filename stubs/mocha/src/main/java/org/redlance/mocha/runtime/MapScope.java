// Working replacement of the Molang library's default scope, backed by a map.
package org.redlance.mocha.runtime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.Value;

final class MapScope implements Scope {

    private final Map<String, ObjectProperty> bindings;
    private boolean readOnly;

    MapScope() {
        this(new HashMap<>());
    }

    private MapScope(final Map<String, ObjectProperty> bindings) {
        this.bindings = bindings;
    }

    @Override
    public ObjectProperty getProperty(final String name) {
        return this.bindings.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Refused while read-only; a null value removes the binding.
     */
    @Override
    public boolean set(final String name, final Value value) {
        if (this.readOnly) {
            return false;
        }
        if (value == null) {
            this.bindings.remove(name.toLowerCase(Locale.ROOT));
        } else {
            this.bindings.put(name.toLowerCase(Locale.ROOT), ObjectProperty.property(value, false));
        }
        return true;
    }

    @Override
    public Map<String, ObjectProperty> entries() {
        return Collections.unmodifiableMap(this.bindings);
    }

    @Override
    public Scope copy() {
        return new MapScope(new HashMap<>(this.bindings));
    }

    @Override
    public void readOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

}
