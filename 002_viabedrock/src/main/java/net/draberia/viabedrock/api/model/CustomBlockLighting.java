package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonObject;

/**
 * How a custom block face is lit: the strength of ambient occlusion (0 turns it off) and whether
 * the face is dimmed by the direction it faces. Stored on each model face as json().
 */
public record CustomBlockLighting(float ambientOcclusion, boolean faceDimming) {

    public JsonObject json() {
        final JsonObject json = new JsonObject();
        json.addProperty("ambient_occlusion", this.ambientOcclusion);
        json.addProperty("face_dimming", this.faceDimming);
        return json;
    }

    public static CustomBlockLighting fromJson(final JsonObject json) {
        return new CustomBlockLighting(json.get("ambient_occlusion").getAsFloat(), json.get("face_dimming").getAsBoolean());
    }

    /**
     * The corner shade: the ambient value weighted by the occlusion strength, times the
     * directional brightness when the face is dimmed. Strength 0.5 with ambient 0.6 gives 0.8.
     */
    public float shade(final float ambient, final float directional) {
        final float occluded = 1F - this.ambientOcclusion + this.ambientOcclusion * ambient;
        return this.faceDimming ? occluded * directional : occluded;
    }

    /**
     * The largest block light and the largest sky light of four packed light values (block light
     * in the low 16 bits, sky light in the high 16 bits).
     */
    public static int maximumLight(final int first, final int second, final int third, final int fourth) {
        final int block = Math.max(Math.max(first & 0xFFFF, second & 0xFFFF), Math.max(third & 0xFFFF, fourth & 0xFFFF));
        final int sky = Math.max(Math.max(first >>> 16, second >>> 16), Math.max(third >>> 16, fourth >>> 16));
        return sky << 16 | block;
    }

    /**
     * The brightness of a face with the given unit normal: the brightness of each axis' facing
     * side, weighted by the squared normal component. A normal of (0, 1, 0) gives up.
     */
    public static float directional(final float normalX, final float normalY, final float normalZ, final float west, final float east,
                                    final float down, final float up, final float north, final float south) {
        return normalX * normalX * (normalX < 0F ? west : east)
            + normalY * normalY * (normalY < 0F ? down : up)
            + normalZ * normalZ * (normalZ < 0F ? north : south);
    }

}
