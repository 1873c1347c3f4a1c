// Working replacement of the Molang library's object member.
package org.redlance.mocha.runtime.value;

/**
 * A member's value; a constant one always gives the same result.
 */
public record ObjectProperty(Value value, boolean constant) {

    public static ObjectProperty property(final Value value, final boolean constant) {
        return new ObjectProperty(value, constant);
    }

}
