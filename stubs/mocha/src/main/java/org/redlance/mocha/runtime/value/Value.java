// Working replacement of the Molang library's runtime value.
package org.redlance.mocha.runtime.value;

import java.util.Collection;

/**
 * A Molang value: a number, a string, an array, an object or a function. Anything that is not a
 * number reads as 0 and as false; only strings have text.
 */
public interface Value {

    default float getAsNumber() {
        return 0.0F;
    }

    default boolean getAsBoolean() {
        return getAsNumber() != 0.0F;
    }

    default String getAsString() {
        return "";
    }

    default boolean isString() {
        return false;
    }

    /**
     * The value of a missing name or member.
     */
    static Value nil() {
        return Nil.NIL;
    }

    /**
     * Wraps a Java object: values stay as they are, numbers and booleans become numbers (true is
     * 1), strings become strings, arrays and collections become arrays; null and any other object
     * become nil.
     */
    static Value of(final Object object) {
        return switch (object) {
            case null -> nil();
            case final Value value -> value;
            case final Number number -> NumberValue.of(number.floatValue());
            case final Boolean bool -> bool ? NumberValue.one() : NumberValue.zero();
            case final CharSequence text -> StringValue.of(text.toString());
            case final Object[] array -> {
                final Value[] values = new Value[array.length];
                for (int index = 0; index < values.length; index++) values[index] = of(array[index]);
                yield new ArrayValue(values);
            }
            case final Collection<?> collection -> of(collection.toArray());
            default -> nil();
        };
    }

    final class Nil implements Value {

        private static final Value NIL = new Nil();

        private Nil() {
        }

        @Override
        public String toString() {
            return "nil";
        }

    }

}
