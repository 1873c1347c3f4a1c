// Working replacement of the Molang library's string value.
package org.redlance.mocha.runtime.value;

public record StringValue(String value) implements Value {

    public static StringValue of(final String value) {
        return new StringValue(value);
    }

    @Override
    public boolean getAsBoolean() {
        return !this.value.isEmpty();
    }

    @Override
    public String getAsString() {
        return this.value;
    }

    @Override
    public boolean isString() {
        return true;
    }

}
