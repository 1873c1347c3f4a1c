// Stand-in for the game's interface net.minecraft.network.codec.StreamMemberEncoder (value first, then buffer).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O output);
}
