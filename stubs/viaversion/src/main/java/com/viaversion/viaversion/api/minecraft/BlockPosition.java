// Working replacement of the packet library's BlockPosition: a block's integer coordinates.
package com.viaversion.viaversion.api.minecraft;

public record BlockPosition(int x, int y, int z) {
}
