// Stand-in for the game library's ListenerTransform (plain, no GPU/window/sound).
package com.mojang.blaze3d.audio;

public record ListenerTransform() {
}
