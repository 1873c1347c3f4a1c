// Stand-in for the game library's MeshData (plain): only the vertex count of its draw state.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    public MeshData(final DrawState drawState) {
        this.drawState = drawState;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    @Override
    public void close() {
    }

    public record DrawState(int vertexCount) {
    }
}
