/*
 * Supplies shader light uniforms for rendering items in native UI screens. `light` derives a light
 * direction from per-face shade targets and the GUI rotation. `setup` caches one GPU buffer per
 * rotation and shading mode and binds it, and `setupUnlit` lazily creates and binds one fixed
 * buffer. `active` and `atlasScale` depend on whether `BedrockLightmapExtractor` reports a
 * dimension for the client.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;

public final class NativeInventoryItemShading {
    static final float UP = 1F;
    static final float EAST_WEST = 186F / 255F;
    static final float NORTH_SOUTH = 127F / 255F;
    static final float BLOCK_EAST_WEST = 0.6F;
    static final float BLOCK_NORTH_SOUTH = 0.8F;
    private static final float AMBIENT = 0.4F;
    private static final float POWER = 1F - AMBIENT;
    /**
     * Bounds the number of cached light buffers; entries are never removed from `LIGHTS`.
     */
    private static final int MAX_ROTATIONS = 64;
    private static final Map<LightKey, GpuBuffer> LIGHTS = new HashMap<>();
    static final Vector3f UNLIT = new Vector3f(0F, 0F, 10F);
    private static GpuBuffer unlitLights;

    private NativeInventoryItemShading() {
    }

    public static boolean active() {
        return BedrockLightmapExtractor.dimension(Minecraft.getInstance()) != null;
    }

    public static int atlasScale(int javaScale) {
        if (!active()) return javaScale;
        // While active, the scale is never smaller than the Java scale, e.g. a Java scale of 2
        // with a viewport scale of 3 gives 3.
        return Math.max(javaScale, NativeUiViewport.current().scale());
    }

    static Vector3f light(Vector3fc rotationDegrees, boolean blockShades) {
        // The base vector puts east-west intensity in x, up in y and north-south in z, then
        // rotates it by the GUI angles in degrees in XYZ order and flips y.
        var base = blockShades
            ? new Vector3f(intensity(BLOCK_EAST_WEST), intensity(UP), intensity(BLOCK_NORTH_SOUTH))
            : new Vector3f(intensity(EAST_WEST), intensity(UP), intensity(NORTH_SOUTH));
        return new Quaternionf().rotationXYZ(
            (float) Math.toRadians(rotationDegrees.x()),
            (float) Math.toRadians(rotationDegrees.y()),
            (float) Math.toRadians(rotationDegrees.z())
        ).transform(base).mul(1F, -1F, 1F);
    }

    public static boolean setup(Vector3fc rotationDegrees, boolean blockShades) {
        // The rotation is copied so that later changes to the caller's vector cannot alter a
        // stored key. `Vector3f` equality is by value, so equal angles share one buffer.
        var key = new LightKey(new Vector3f(rotationDegrees), blockShades);
        var lights = LIGHTS.get(key);
        if (lights == null) {
            // Once 64 keys are cached, a new rotation binds nothing and returns false, leaving the
            // caller to fall back.
            if (LIGHTS.size() >= MAX_ROTATIONS) return false;
            GpuDevice device = RenderSystem.getDevice();
            lights = device.createBuffer(() -> "Native UI item lighting", 136, Lighting.UBO_SIZE);
            var light = light(rotationDegrees, blockShades);
            try (var stack = MemoryStack.stackPush()) {
                // The buffer holds the light vector and its negation as two vec3 entries in std140
                // layout.
                ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                    .putVec3(light)
                    .putVec3(light.negate(new Vector3f()))
                    .get();
                device.createCommandEncoder().writeToBuffer(lights.slice(), data);
            }
            LIGHTS.put(key, lights);
        }
        RenderSystem.setShaderLights(lights.slice());
        return true;
    }

    public static void setupUnlit() {
        // Created on first use and reused afterwards, with the same layout as the rotated buffers.
        if (unlitLights == null) {
            GpuDevice device = RenderSystem.getDevice();
            unlitLights = device.createBuffer(() -> "Native unlit UI item lighting", 136, Lighting.UBO_SIZE);
            try (var stack = MemoryStack.stackPush()) {
                ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                    .putVec3(UNLIT)
                    .putVec3(UNLIT.negate(new Vector3f()))
                    .get();
                device.createCommandEncoder().writeToBuffer(unlitLights.slice(), data);
            }
        }
        RenderSystem.setShaderLights(unlitLights.slice());
    }

    // Maps a target face shade to the light intensity that yields it above the ambient term.
    private static float intensity(float shade) {
        // Inverts `shade = AMBIENT + POWER * intensity`. Up (1) gives 1, a block side of 0.6 gives
        // about 0.333, 0.8 gives about 0.667, and 127/255 gives about 0.164.
        return (shade - AMBIENT) / POWER;
    }

    private record LightKey(Vector3f rotation, boolean blockShades) {
    }
}
