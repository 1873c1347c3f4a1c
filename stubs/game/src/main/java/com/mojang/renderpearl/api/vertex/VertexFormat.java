// Stand-in for the game library's VertexFormat (plain, no GPU/window/sound).
package com.mojang.renderpearl.api.vertex;

public class VertexFormat {
}
