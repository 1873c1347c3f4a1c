// Working replacement of the Molang library's number value.
package org.redlance.mocha.runtime.value;

public record NumberValue(float value) implements Value {

    private static final NumberValue ZERO = new NumberValue(0.0F);
    private static final NumberValue ONE = new NumberValue(1.0F);

    public static NumberValue of(final float value) {
        return value == 0.0F && Float.floatToRawIntBits(value) == 0 ? ZERO : value == 1.0F ? ONE : new NumberValue(value);
    }

    public static NumberValue zero() {
        return ZERO;
    }

    public static NumberValue one() {
        return ONE;
    }

    @Override
    public float getAsNumber() {
        return this.value;
    }

    @Override
    public String getAsString() {
        return Float.toString(this.value);
    }

}
