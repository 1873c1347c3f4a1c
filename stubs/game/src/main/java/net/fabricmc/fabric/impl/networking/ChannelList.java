// Stand-in for the loader API's reading and writing of the channel lists carried by minecraft:register and minecraft:unregister.
package net.fabricmc.fabric.impl.networking;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

public final class ChannelList {
    public static final Identifier REGISTER = Identifier.parse("minecraft:register");
    public static final Identifier UNREGISTER = Identifier.parse("minecraft:unregister");

    private ChannelList() {
    }

    /**
     * Channel ids separated by NUL; empty entries are skipped.
     */
    public static List<Identifier> read(final byte[] data) {
        final List<Identifier> channels = new ArrayList<>();
        for (final String channel : new String(data, StandardCharsets.UTF_8).split("\0")) {
            if (!channel.isEmpty()) {
                channels.add(Identifier.parse(channel));
            }
        }
        return channels;
    }

    public static byte[] write(final Collection<Identifier> channels) {
        return channels.stream().map(Identifier::toString).collect(Collectors.joining("\0")).getBytes(StandardCharsets.UTF_8);
    }
}
