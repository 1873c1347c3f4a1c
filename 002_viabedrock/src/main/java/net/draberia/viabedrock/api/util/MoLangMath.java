/*
 * Builds a MoLang math object that adds extra numeric and random functions on top of a standard
 * math object. LIBRARY holds functions that mostly delegate to MochaMath. Static initialisation
 * copies LIBRARY into NUMERIC, adds angle helpers, sign, clamp and one three-argument entry per
 * easing Operation, then wraps each entry as a callable property in FUNCTIONS, along with two
 * random functions. extend wraps a standard ObjectValue in Extended, whose getProperty checks
 * FUNCTIONS first, ignoring case, and otherwise delegates. The package-level helpers look up
 * NUMERIC by name directly and report whether a math object came from extend.
 */
package net.draberia.viabedrock.api.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.redlance.mocha.runtime.standard.MochaMath;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public final class MoLangMath {

    /**
     * Float constants used by the sine easing and by elasticSine; TAU is twice PI.
     */
    private static final float PI = 3.1415927F;
    private static final float TAU = 6.2831855F;
    /**
     * Each entry pairs an arity with a Body that takes three floats; one- and two-argument lambdas
     * ignore the trailing parameters, and lerp is the only library entry that uses all three.
     */
    private static final Map<String, Numeric> LIBRARY = Map.ofEntries(
            Map.entry("abs", new Numeric(1, (value, left, right) -> Math.abs(value))),
            Map.entry("acos", new Numeric(1, (value, left, right) -> MochaMath.acos(value))),
            Map.entry("asin", new Numeric(1, (value, left, right) -> MochaMath.asin(value))),
            Map.entry("atan", new Numeric(1, (value, left, right) -> MochaMath.atan(value))),
            Map.entry("atan2", new Numeric(2, (y, x, right) -> MochaMath.atan2(y, x))),
            Map.entry("ceil", new Numeric(1, (value, left, right) -> MochaMath.ceil(value))),
            Map.entry("copy_sign", new Numeric(2, (magnitude, sign, right) -> MochaMath.copySign(magnitude, sign))),
            Map.entry("cos", new Numeric(1, (value, left, right) -> MochaMath.cos(value))),
            Map.entry("exp", new Numeric(1, (value, left, right) -> MochaMath.exp(value))),
            Map.entry("floor", new Numeric(1, (value, left, right) -> MochaMath.floor(value))),
            Map.entry("hermite_blend", new Numeric(1, (value, left, right) -> MochaMath.hermiteBlend(value))),
            Map.entry("lerp", new Numeric(3, MochaMath::lerp)),
            Map.entry("ln", new Numeric(1, (value, left, right) -> MochaMath.log(value))),
            Map.entry("max", new Numeric(2, (first, second, right) -> Math.max(first, second))),
            Map.entry("min", new Numeric(2, (first, second, right) -> Math.min(first, second))),
            Map.entry("mod", new Numeric(2, (value, divisor, right) -> MochaMath.mod(value, divisor))),
            Map.entry("pow", new Numeric(2, (base, exponent, right) -> MochaMath.pow(base, exponent))),
            Map.entry("round", new Numeric(1, (value, left, right) -> MochaMath.round(value))),
            Map.entry("sin", new Numeric(1, (value, left, right) -> MochaMath.sin(value))),
            Map.entry("sqrt", new Numeric(1, (value, left, right) -> MochaMath.sqrt(value))),
            Map.entry("trunc", new Numeric(1, (value, left, right) -> MochaMath.trunc(value))),
            Map.entry("d2r", new Numeric(1, (value, left, right) -> MochaMath.d2r(value))),
            Map.entry("r2d", new Numeric(1, (value, left, right) -> MochaMath.r2d(value)))
    );
    /**
     * Static fields initialise in declaration order, so NUMERIC must stay below LIBRARY and
     * FUNCTIONS below NUMERIC; reordering them would hand null to numeric() or functions() and
     * make class initialisation fail.
     */
    private static final Map<String, Numeric> NUMERIC = numeric();
    private static final Map<String, ObjectProperty> FUNCTIONS = functions();

    private MoLangMath() {
    }

    /**
     * The wrapper keeps a reference to the given object and defers to it for every name missing
     * from FUNCTIONS.
     */
    public static ObjectValue extend(ObjectValue standard) {
        return new Extended(standard);
    }

    /**
     * Names are lowercased with Locale.ROOT so that matching ignores case and does not depend on
     * the default locale; all table keys are already lowercase.
     */
    static boolean numeric(String name) {
        return NUMERIC.containsKey(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Returns null for an unknown name, as Map.get does.
     */
    static Numeric function(String name) {
        return NUMERIC.get(name.toLowerCase(Locale.ROOT));
    }

    static boolean extended(Value math) {
        return math instanceof Extended;
    }

    /**
     * Returns null both when math did not come from extend and when the name is unknown, so the
     * result alone cannot tell the two cases apart.
     */
    static Numeric numeric(ObjectValue math, String name) {
        return math instanceof Extended ? NUMERIC.get(name.toLowerCase(Locale.ROOT)) : null;
    }

    private static Map<String, Numeric> numeric() {
        // Starts from a mutable copy of LIBRARY, adds the helpers and the enum entries, then
        // freezes the result with Map.copyOf.
        Map<String, Numeric> functions = new HashMap<>(LIBRARY);
        functions.put("min_angle", new Numeric(1, (angle, left, right) -> minAngle(angle)));
        functions.put("lerprotate", new Numeric(3, MoLangMath::lerpRotate));
        functions.put("sign", new Numeric(1, (value, left, right) -> sign(value)));
        functions.put("clamp", new Numeric(3, MoLangMath::clamp));
        for (Operation operation : Operation.values()) {
            // Each key is the lowercased enum name, so INVERSE_LERP becomes inverse_lerp;
            // arguments map to start, end and t in that order, so ease_in_quad(0, 10, 0.5) yields
            // 10 * 0.25 + 0 = 2.5.
            functions.put(operation.name().toLowerCase(Locale.ROOT), new Numeric(3, operation::evaluate));
        }
        return Map.copyOf(functions);
    }

    private static Map<String, ObjectProperty> functions() {
        Map<String, ObjectProperty> functions = new HashMap<>();
        for (var numeric : NUMERIC.entrySet()) {
            // Only as many arguments as the function's arity are evaluated; the rest default to zero
            functions.put(numeric.getKey(), ObjectProperty.property(
                    (Function) (context, arguments) -> {
                        float first = numeric.getValue().arity() > 0 ? arguments.next().eval().getAsNumber() : 0F;
                        float second = numeric.getValue().arity() > 1 ? arguments.next().eval().getAsNumber() : 0F;
                        float third = numeric.getValue().arity() > 2 ? arguments.next().eval().getAsNumber() : 0F;
                        return NumberValue.of(numeric.getValue().body().apply(first, second, third));
                    },
                    true
            ));
        }
        // Evaluates count, low and high in that order, truncates count toward zero with the int
        // cast and sums that many uniform draws from [low, high); a count of 2.7 rolls twice, and
        // a count of zero or below returns 0.
        functions.put("die_roll", ObjectProperty.property(
                (Function) (context, arguments) -> {
                    float count = arguments.next().eval().getAsNumber();
                    float low = arguments.next().eval().getAsNumber();
                    float high = arguments.next().eval().getAsNumber();
                    float total = 0F;
                    for (int i = 0; i < (int) count; i++) {
                        total += low + ThreadLocalRandom.current().nextFloat() * (high - low);
                    }
                    return NumberValue.of(total);
                },
                false
        ));
        // Either argument order works: for 5.5 and 2.2, low is 2.2 and high is 5.5, so nextLong(2,
        // 7) draws one of 2 to 6 inclusive, and randomInteger clamps the draw to [2, 6] before it
        // is returned as a float.
        functions.put("random_integer", ObjectProperty.property(
                (Function) (context, arguments) -> {
                    float first = arguments.next().eval().getAsNumber();
                    float second = arguments.next().eval().getAsNumber();
                    float low = Math.min(first, second);
                    float high = Math.max(first, second);
                    return NumberValue.of(randomInteger((float) Math.floor(low), (float) Math.ceil(high), ThreadLocalRandom.current().nextLong((long) Math.floor(low), (long) Math.ceil(high) + 1L)));
                },
                false
        ));
        return Map.copyOf(functions);
    }

    /**
     * Zero, negative zero and NaN all compare false against 0F, so each of them returns 1.
     */
    public static float sign(float value) {
        return value < 0F ? -1F : 1F;
    }

    /**
     * The lower bound is applied first, so when min exceeds max the result is always max; a NaN
     * value passes through both calls as NaN.
     */
    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Math.max widens the drawn long to float before clamping, so very large draws can lose
     * precision; the clamp changes the value only when drawn lies outside [low, high].
     */
    public static float randomInteger(float low, float high, long drawn) {
        return Math.min(Math.max(drawn, low), high);
    }

    /**
     * Java's % keeps the sign of the dividend, which is why the +360 correction is needed; results
     * lie in [-180, 180). For example, 190 gives 370 % 360 = 10 and returns -170; -190 gives -10,
     * corrected to 350, and returns 170; 180 returns -180.
     */
    public static float minAngle(float angle) {
        float reduced = (angle + 180F) % 360F;
        if (reduced < 0F) {
            reduced += 360F;
        }
        return reduced - 180F;
    }

    /**
     * Interpolates along the shorter arc: start 350 and end 10 give minAngle(-340) = 20, so
     * progress 0.5 returns 360; the result is not wrapped back into any range.
     */
    public static float lerpRotate(float start, float end, float progress) {
        return minAngle(end - start) * progress + start;
    }

    /**
     * Each constant evaluates an easing or interpolation curve between start and end at t, and
     * numeric() exposes it as a MoLang function.
     */
    private enum Operation {
        INVERSE_LERP,
        EASE_IN_QUAD,
        EASE_OUT_QUAD,
        EASE_IN_OUT_QUAD,
        EASE_IN_CUBIC,
        EASE_OUT_CUBIC,
        EASE_IN_OUT_CUBIC,
        EASE_IN_QUART,
        EASE_OUT_QUART,
        EASE_IN_OUT_QUART,
        EASE_IN_QUINT,
        EASE_OUT_QUINT,
        EASE_IN_OUT_QUINT,
        EASE_IN_SINE,
        EASE_OUT_SINE,
        EASE_IN_OUT_SINE,
        EASE_IN_EXPO,
        EASE_OUT_EXPO,
        EASE_IN_OUT_EXPO,
        EASE_IN_CIRC,
        EASE_OUT_CIRC,
        EASE_IN_OUT_CIRC,
        EASE_IN_BOUNCE,
        EASE_OUT_BOUNCE,
        EASE_IN_OUT_BOUNCE,
        EASE_IN_BACK,
        EASE_OUT_BACK,
        EASE_IN_OUT_BACK,
        EASE_IN_ELASTIC,
        EASE_OUT_ELASTIC,
        EASE_IN_OUT_ELASTIC;

        /**
         * distance, doubled (2t), previous (t - 1) and after (2t - 2) are computed once and shared
         * by the cases. The in-out curves switch halves at doubled >= 1, meaning t >= 0.5. For
         * ease_in_out_quad from 0 to 10, t 0.25 gives 1.25, and t 0.75 gives 10 * -0.5 * (-1.5 *
         * 0.5 - 1) = 8.75.
         */
        float evaluate(float start, float end, float t) {
            float distance = end - start;
            float doubled = t + t;
            float previous = t - 1F;
            float after = doubled - 2F;
            return switch (this) {
                // Here t is the value to locate, so inverse_lerp(0, 10, 5) is 0.5; when start
                // equals end this divides by zero, which under float rules gives infinity or NaN
                // instead of throwing.
                case INVERSE_LERP -> (t - start) / distance;
                case EASE_IN_QUAD -> distance * t * t + start;
                case EASE_OUT_QUAD -> -distance * t * (t - 2F) + start;
                case EASE_IN_OUT_QUAD -> doubled >= 1F ? distance * -0.5F * ((doubled - 3F) * (doubled - 1F) - 1F) + start : distance * 0.5F * doubled * doubled + start;
                case EASE_IN_CUBIC -> distance * t * t * t + start;
                case EASE_OUT_CUBIC -> (previous * previous * previous + 1F) * distance + start;
                case EASE_IN_OUT_CUBIC -> doubled >= 1F ? distance * 0.5F * (after * after * after + 2F) + start : distance * 0.5F * doubled * doubled * doubled + start;
                case EASE_IN_QUART -> distance * t * t * t * t + start;
                case EASE_OUT_QUART -> start - (previous * previous * previous * previous - 1F) * distance;
                case EASE_IN_OUT_QUART -> doubled >= 1F ? distance * -0.5F * (after * after * after * after - 2F) + start : distance * 0.5F * doubled * doubled * doubled * doubled + start;
                case EASE_IN_QUINT -> distance * t * t * t * t * t + start;
                case EASE_OUT_QUINT -> (previous * previous * previous * previous * previous + 1F) * distance + start;
                case EASE_IN_OUT_QUINT -> doubled >= 1F ? distance * 0.5F * (after * after * after * after * after + 2F) + start : distance * 0.5F * doubled * doubled * doubled * doubled * doubled + start;
                case EASE_IN_SINE -> distance - BedrockTrigonometry.cosine(t * 1.5707964F) * distance + start;
                case EASE_OUT_SINE -> distance * BedrockTrigonometry.sine(t * 1.5707964F) + start;
                case EASE_IN_OUT_SINE -> (BedrockTrigonometry.cosine(t * PI) - 1F) * (distance * -0.5F) + start;
                // exp2 never reaches zero, so ease_in_expo at t = 0 returns start plus distance /
                // 1024, not exactly start; at t = 1 the factor is 1 and the result is end.
                case EASE_IN_EXPO -> MoLangMath.exp2(previous * 10F) * distance + start;
                case EASE_OUT_EXPO -> (1F - MoLangMath.exp2(t * -10F)) * distance + start;
                case EASE_IN_OUT_EXPO -> doubled >= 1F ? start + (2F - MoLangMath.exp2((doubled - 1F) * -10F)) * distance * 0.5F : start + MoLangMath.exp2((doubled - 1F) * 10F) * distance * 0.5F;
                // For t outside [0, 1] the square-root argument goes negative, Math.sqrt returns
                // NaN, and that NaN carries into the result.
                case EASE_IN_CIRC -> start - distance * (MoLangMath.sqrt(1F - t * t) - 1F);
                case EASE_OUT_CIRC -> start + distance * MoLangMath.sqrt(1F - previous * previous);
                case EASE_IN_OUT_CIRC -> doubled >= 1F ? start + distance * 0.5F * (1F + MoLangMath.sqrt(1F - after * after)) : start + distance * -0.5F * (-1F + MoLangMath.sqrt(1F - doubled * doubled));
                // The in variant evaluates bounce at 1 - t and subtracts it from distance; the
                // in-out variant does the same on each half using doubled, then scales by 0.5.
                case EASE_IN_BOUNCE -> distance - MoLangMath.bounce(1F - t) * distance + start;
                case EASE_OUT_BOUNCE -> MoLangMath.bounce(t) * distance + start;
                case EASE_IN_OUT_BOUNCE -> t < 0.5F ? (distance - MoLangMath.bounce(1F - doubled) * distance) * 0.5F + start : MoLangMath.bounce(doubled - 1F) * distance * 0.5F + distance * 0.5F + start;
                case EASE_IN_BACK -> (t * 2.70158F - 1.70158F) * distance * t * t + start;
                case EASE_OUT_BACK -> ((previous * 2.70158F + 1.70158F) * previous * previous + 1F) * distance + start;
                case EASE_IN_OUT_BACK -> start + (doubled >= 1F ? (after * 3.5949094F + 2.5949094F) * after * after + 2F : (doubled * 3.5949094F - 2.5949094F) * doubled * doubled) * (distance * 0.5F);
                // The endpoints are returned exactly before the exponential and sine terms are
                // computed; in the in-out form, doubled == 2 is the t = 1 case.
                case EASE_IN_ELASTIC -> t == 0F ? start : t == 1F ? start + distance : start - distance * MoLangMath.exp2(10F * previous) * MoLangMath.elasticSine(previous);
                case EASE_OUT_ELASTIC -> t == 0F ? start : t == 1F ? start + distance : start + MoLangMath.exp2(-10F * t) * distance * MoLangMath.elasticSine(t) + distance;
                case EASE_IN_OUT_ELASTIC -> t == 0F ? start : doubled == 2F ? start + distance : doubled >= 1F ? start + (MoLangMath.exp2((doubled - 1F) * -10F) * distance * MoLangMath.elasticSine(doubled - 1F) * 0.5F + distance) : start + distance * MoLangMath.exp2((doubled - 1F) * 10F) * MoLangMath.elasticSine(doubled - 1F) * -0.5F;
            };
        }
    }

    /**
     * functions() calls this with three floats; an implementation reads only as many of them as
     * its Numeric arity tells functions() to evaluate.
     */
    @FunctionalInterface
    interface Body {
        float apply(float first, float second, float third);
    }

    /**
     * Every entry here has an arity of 1, 2 or 3, which sets how many call arguments functions()
     * evaluates before invoking body.
     */
    record Numeric(int arity, Body body) {
    }

    /**
     * FUNCTIONS is static, so every Extended instance shares the same extra functions and differs
     * only in its fallback object.
     */
    private record Extended(ObjectValue standard) implements ObjectValue {

        // Extra functions take precedence; anything else is resolved by the standard math object
        @Override
        public ObjectProperty getProperty(String name) {
            // Only the FUNCTIONS lookup uses the lowercased name; the standard object receives the
            // name exactly as given.
            ObjectProperty property = FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
            return property == null ? this.standard.getProperty(name) : property;
        }
    }

    /**
     * Four parabolic segments with the same curvature coefficient; bounce(0) is 0, and bounce(0.5)
     * falls in the second segment: 7.5625 * (0.5 - 0.54545456)^2 + 0.75 ≈ 0.7656.
     */
    private static float bounce(float t) {
        if (t < 0.36363637F) return 7.5625F * t * t;
        else if (t < 0.72727275F) return 7.5625F * (t - 0.54545456F) * (t - 0.54545456F) + 0.75F;
        else if (t < 0.90909094F) return 7.5625F * (t - 0.8181818F) * (t - 0.8181818F) + 0.9375F;
        else return 7.5625F * (t - 0.95454544F) * (t - 0.95454544F) + 0.984375F;
    }

    /**
     * Computes in double and narrows the result to float; a negative input yields NaN.
     */
    private static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    /**
     * Raises 2 to value through Math.pow in double and narrows to float; for example, exp2(-10) is
     * 1/1024.
     */
    private static float exp2(float value) {
        return (float) Math.pow(2D, value);
    }

    /**
     * Used by all three elastic cases, which pass previous, t or doubled - 1 as the phase; the
     * phase is offset by 0.075 and scaled by TAU / 0.3 before BedrockTrigonometry.sine is applied.
     */
    private static float elasticSine(float phase) {
        return BedrockTrigonometry.sine((phase - 0.075F) * TAU / 0.3F);
    }
}
