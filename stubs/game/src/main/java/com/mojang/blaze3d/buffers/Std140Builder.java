// Stand-in for the game library's Std140Builder (plain, no GPU/window/sound).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;
import org.lwjgl.system.MemoryStack;

/**
 * Writes std140 values into a ByteBuffer, padding each to its alignment counted from the position
 * at creation, so a vec4 after one float starts 16 bytes past that position; get() flips the
 * buffer for reading.
 */
public class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(final ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(final ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    public static Std140Builder onStack(final MemoryStack stack, final int size) {
        return new Std140Builder(stack.malloc(size));
    }

    public ByteBuffer get() {
        return this.buffer.flip();
    }

    private void align(final int alignment) {
        final int position = this.buffer.position();
        this.buffer.position(this.start + (position - this.start + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putFloat(final float value) {
        this.align(4);
        this.buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(final int value) {
        this.align(4);
        this.buffer.putInt(value);
        return this;
    }

    public Std140Builder putVec2(final float x, final float y) {
        this.align(8);
        this.buffer.putFloat(x);
        this.buffer.putFloat(y);
        return this;
    }

    public Std140Builder putVec3(final Vector3fc vector) {
        this.align(16);
        this.buffer.putFloat(vector.x());
        this.buffer.putFloat(vector.y());
        this.buffer.putFloat(vector.z());
        return this;
    }

    public Std140Builder putVec4(final float x, final float y, final float z, final float w) {
        this.align(16);
        this.buffer.putFloat(x);
        this.buffer.putFloat(y);
        this.buffer.putFloat(z);
        this.buffer.putFloat(w);
        return this;
    }

    public Std140Builder putVec4(final Vector4fc vector) {
        return this.putVec4(vector.x(), vector.y(), vector.z(), vector.w());
    }

    public Std140Builder putMat4f(final Matrix4fc matrix) {
        this.align(16);
        matrix.get(this.buffer);
        this.buffer.position(this.buffer.position() + 64);
        return this;
    }
}
