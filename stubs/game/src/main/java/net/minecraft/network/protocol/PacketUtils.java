// Stand-in for the game's class net.minecraft.network.protocol.PacketUtils.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketProcessor;

public final class PacketUtils {
    private PacketUtils() {
    }

    public static <T extends PacketListener> void ensureRunningOnSameThread(final Packet<T> packet, final T listener, final PacketProcessor processor) {
        // The stand-in's processor runs everything on the calling thread, so there is nothing to hand over.
    }
}
