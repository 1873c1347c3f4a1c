// Stand-in for the game library's BindGroupLayout (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.pipeline;

public class BindGroupLayout {
}
