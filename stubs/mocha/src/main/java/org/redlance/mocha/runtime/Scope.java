// Working replacement of the Molang library's scope (the named roots a program reads and writes).
package org.redlance.mocha.runtime;

import java.util.Map;

import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public interface Scope extends ObjectValue {

    /**
     * An empty writable scope whose names match in any case.
     */
    static Scope create() {
        return new MapScope();
    }

    @Override
    boolean set(String name, Value value);

    @Override
    Map<String, ObjectProperty> entries();

    /**
     * A scope with the same bindings that takes writes of its own.
     */
    Scope copy();

    void readOnly(boolean readOnly);

}
