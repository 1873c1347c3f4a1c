// Working replacement of the Molang library's writable object value.
package org.redlance.mocha.runtime.value;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Members are named in any case, as Molang names are. block() makes it read-only for good.
 */
public class MutableObjectBinding implements ObjectValue {

    private final Map<String, ObjectProperty> properties = new HashMap<>();
    private boolean blocked;

    @Override
    public ObjectProperty getProperty(final String name) {
        return this.properties.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A null value removes the member.
     */
    @Override
    public boolean set(final String name, final Value value) {
        if (this.blocked) {
            return false;
        }
        if (value == null) {
            this.properties.remove(name.toLowerCase(Locale.ROOT));
        } else {
            this.properties.put(name.toLowerCase(Locale.ROOT), ObjectProperty.property(value, false));
        }
        return true;
    }

    @Override
    public Map<String, ObjectProperty> entries() {
        return Collections.unmodifiableMap(this.properties);
    }

    public void block() {
        this.blocked = true;
    }

    public boolean blocked() {
        return this.blocked;
    }

}
