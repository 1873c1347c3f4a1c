// Stand-in for the game library's ColorTargetState (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState() {
}
