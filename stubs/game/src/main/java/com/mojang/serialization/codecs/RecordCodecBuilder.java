// Stand-in for the game library's RecordCodecBuilder (plain, no GPU/window/sound).
package com.mojang.serialization.codecs;

public final class RecordCodecBuilder<O, F> {
}
