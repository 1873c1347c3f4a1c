package net.draberia.viabedrock.api.util;

final class MathUtil {

    private MathUtil() {
    }

    /**
     * Wraps an angle into [-180, 180), as Molang's min_angle does.
     */
    static float wrapDegrees(final float degrees) {
        return MoLangMath.minAngle(degrees);
    }

}
