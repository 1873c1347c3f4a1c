// Working replacement of the Molang library's array value.
package org.redlance.mocha.runtime.value;

public final class ArrayValue implements Value {

    private final Value[] values;

    public ArrayValue(final Value[] values) {
        this.values = values;
    }

    public Value[] values() {
        return this.values;
    }

}
