// Working replacement of the Molang library's standard math functions (the `math` object).
package org.redlance.mocha.runtime.standard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

/**
 * Molang's math library. Angles are in degrees: sin and cos take degrees, the inverse functions
 * give degrees.
 */
public final class MochaMath {

    private static final ObjectValue LIBRARY = library(new HashMap<>());

    private MochaMath() {
    }

    /**
     * The `math` object: its members match in any case and take no writes.
     */
    public static ObjectValue library() {
        return LIBRARY;
    }

    public static float acos(final float value) {
        return (float) Math.toDegrees(Math.acos(value));
    }

    public static float asin(final float value) {
        return (float) Math.toDegrees(Math.asin(value));
    }

    public static float atan(final float value) {
        return (float) Math.toDegrees(Math.atan(value));
    }

    public static float atan2(final float y, final float x) {
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    public static float ceil(final float value) {
        return (float) Math.ceil(value);
    }

    public static float copySign(final float magnitude, final float sign) {
        return Math.copySign(magnitude, sign);
    }

    public static float cos(final float degrees) {
        return (float) Math.cos(Math.toRadians(degrees));
    }

    public static float sin(final float degrees) {
        return (float) Math.sin(Math.toRadians(degrees));
    }

    public static float exp(final float value) {
        return (float) Math.exp(value);
    }

    public static float floor(final float value) {
        return (float) Math.floor(value);
    }

    /**
     * 3t² - 2t³: 0 at 0, 1 at 1, flat at both ends.
     */
    public static float hermiteBlend(final float value) {
        return 3.0F * value * value - 2.0F * value * value * value;
    }

    public static float lerp(final float start, final float end, final float progress) {
        return start + (end - start) * progress;
    }

    public static float log(final float value) {
        return (float) Math.log(value);
    }

    /**
     * The remainder with the sign of the value, as C's fmod.
     */
    public static float mod(final float value, final float denominator) {
        return value % denominator;
    }

    public static float pow(final float base, final float exponent) {
        return (float) Math.pow(base, exponent);
    }

    /**
     * Halves round up: 2.5 gives 3 and -2.5 gives -2.
     */
    public static float round(final float value) {
        return (float) Math.floor(value + 0.5D);
    }

    public static float sqrt(final float value) {
        return (float) Math.sqrt(value);
    }

    /**
     * Drops the fraction toward zero.
     */
    public static float trunc(final float value) {
        return value < 0.0F ? ceil(value) : floor(value);
    }

    public static float d2r(final float degrees) {
        return (float) Math.toRadians(degrees);
    }

    public static float r2d(final float radians) {
        return (float) Math.toDegrees(radians);
    }

    private static float minAngle(final float angle) {
        float reduced = (angle + 180.0F) % 360.0F;
        if (reduced < 0.0F) {
            reduced += 360.0F;
        }
        return reduced - 180.0F;
    }

    private static float random(final float low, final float high) {
        return low + ThreadLocalRandom.current().nextFloat() * (high - low);
    }

    private static float randomInteger(final float low, final float high) {
        final long first = Math.round(Math.min(low, high));
        final long last = Math.round(Math.max(low, high));
        return ThreadLocalRandom.current().nextLong(first, last + 1L);
    }

    private static ObjectValue library(final Map<String, ObjectProperty> members) {
        members.put("pi", ObjectProperty.property(NumberValue.of((float) Math.PI), true));
        number(members, "abs", arguments -> Math.abs(arguments[0]), 1);
        number(members, "acos", arguments -> acos(arguments[0]), 1);
        number(members, "asin", arguments -> asin(arguments[0]), 1);
        number(members, "atan", arguments -> atan(arguments[0]), 1);
        number(members, "atan2", arguments -> atan2(arguments[0], arguments[1]), 2);
        number(members, "ceil", arguments -> ceil(arguments[0]), 1);
        number(members, "clamp", arguments -> Math.min(Math.max(arguments[0], arguments[1]), arguments[2]), 3);
        number(members, "cos", arguments -> cos(arguments[0]), 1);
        number(members, "exp", arguments -> exp(arguments[0]), 1);
        number(members, "floor", arguments -> floor(arguments[0]), 1);
        number(members, "hermite_blend", arguments -> hermiteBlend(arguments[0]), 1);
        number(members, "lerp", arguments -> lerp(arguments[0], arguments[1], arguments[2]), 3);
        number(members, "lerprotate", arguments -> arguments[0] + minAngle(arguments[1] - arguments[0]) * arguments[2], 3);
        number(members, "ln", arguments -> log(arguments[0]), 1);
        number(members, "max", arguments -> Math.max(arguments[0], arguments[1]), 2);
        number(members, "min", arguments -> Math.min(arguments[0], arguments[1]), 2);
        number(members, "min_angle", arguments -> minAngle(arguments[0]), 1);
        number(members, "mod", arguments -> mod(arguments[0], arguments[1]), 2);
        number(members, "pow", arguments -> pow(arguments[0], arguments[1]), 2);
        number(members, "round", arguments -> round(arguments[0]), 1);
        number(members, "sin", arguments -> sin(arguments[0]), 1);
        number(members, "sqrt", arguments -> sqrt(arguments[0]), 1);
        number(members, "trunc", arguments -> trunc(arguments[0]), 1);
        // The random functions are not constant, so their members say so.
        random(members, "random", arguments -> random(arguments[0], arguments[1]), 2);
        random(members, "random_integer", arguments -> randomInteger(arguments[0], arguments[1]), 2);
        random(members, "die_roll", arguments -> {
            float total = 0.0F;
            for (int roll = 0; roll < (int) arguments[0]; roll++) total += random(arguments[1], arguments[2]);
            return total;
        }, 3);
        random(members, "die_roll_integer", arguments -> {
            float total = 0.0F;
            for (int roll = 0; roll < (int) arguments[0]; roll++) total += randomInteger(arguments[1], arguments[2]);
            return total;
        }, 3);
        final Map<String, ObjectProperty> library = Map.copyOf(members);
        return name -> library.get(name.toLowerCase(Locale.ROOT));
    }

    private static void number(final Map<String, ObjectProperty> members, final String name, final Body body, final int arity) {
        members.put(name, ObjectProperty.property(function(body, arity), true));
    }

    private static void random(final Map<String, ObjectProperty> members, final String name, final Body body, final int arity) {
        members.put(name, ObjectProperty.property(function(body, arity), false));
    }

    /**
     * Evaluates exactly the first arity arguments as numbers, missing ones as 0.
     */
    private static Value function(final Body body, final int arity) {
        return (Function<Object>) (context, arguments) -> {
            final float[] values = new float[arity];
            for (int index = 0; index < arity; index++) values[index] = arguments.next().eval().getAsNumber();
            return NumberValue.of(body.apply(values));
        };
    }

    @FunctionalInterface
    private interface Body {

        float apply(float[] arguments);

    }

}
