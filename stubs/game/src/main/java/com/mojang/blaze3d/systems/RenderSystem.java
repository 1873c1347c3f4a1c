// Stand-in for the game library's RenderSystem (plain, no GPU/window/sound).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import net.minecraft.client.renderer.DynamicGpuData;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

public final class RenderSystem {
    private static @Nullable Thread renderThread;
    private static @Nullable GpuDevice device;
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static @Nullable GpuBufferSlice shaderLights;
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final DynamicGpuData DYNAMIC_GPU_DATA = new DynamicGpuData();

    private RenderSystem() {
    }

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    /**
     * Nothing in this stub sets device, so this always throws. The game library assigns it during
     * renderer initialization.
     */
    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
        return device;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static Matrix4fc getModelViewMatrix() {
        return MODEL_VIEW_STACK;
    }

    public static DynamicGpuData getDynamicGpuData() {
        return DYNAMIC_GPU_DATA;
    }

    public static void setShaderLights(final @Nullable GpuBufferSlice lights) {
        shaderLights = lights;
    }

}
