// Stand-in for the game library's RenderPipeline (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
}
