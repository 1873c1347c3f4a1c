// Stand-in for the game library's Decoder (plain, no GPU/window/sound).
package com.mojang.serialization;

// Stand-in for the data library's Decoder.
public interface Decoder<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
