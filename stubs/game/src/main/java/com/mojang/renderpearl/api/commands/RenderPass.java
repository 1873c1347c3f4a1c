// Stand-in for the game library's RenderPass (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.commands;

public interface RenderPass extends AutoCloseable {
    @Override
    void close();
}
