/*
 * An immutable fog color in 0..1 channels plus start and end distances, with copies that change
 * the color, scale both distances or interpolate toward another setting.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

/** One complete resolved fog setting. */
record FogSetting(float red, float green, float blue, float start, float end) {
    /** Per-frame blend rate toward a changed air fog setting. */
    static final float AIR_RATE = 0.01f;

    FogSetting withColor(final float red, final float green, final float blue) {
        return new FogSetting(red, green, blue, this.start, this.end);
    }

    FogSetting scaleDistance(final float scale) {
        return new FogSetting(this.red, this.green, this.blue, this.start * scale, this.end * scale);
    }

    /**
     * Linear interpolation: rate 0 keeps this, 1 gives target and 0.5 the midpoint.
     */
    FogSetting toward(final FogSetting target, final float rate) {
        final float keep = 1f - rate;
        return new FogSetting(
            target.red * rate + keep * this.red,
            target.green * rate + keep * this.green,
            target.blue * rate + keep * this.blue,
            (target.start - this.start) * rate + this.start,
            (target.end - this.end) * rate + this.end
        );
    }
}
