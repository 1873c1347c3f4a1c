// Stand-in for the game library's Codec (plain, no GPU/window/sound).
package com.mojang.serialization;

public interface Codec<A> {
}
