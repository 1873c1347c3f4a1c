package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom payload channels the Java client has registered, so payloads are only sent to a
 * client that can receive them.
 */
public class ChannelStorage implements StorableObject {

    private final Set<String> channels = ConcurrentHashMap.newKeySet();

    public void addChannels(final Collection<String> channels) {
        this.channels.addAll(channels);
    }

    public void removeChannels(final Collection<String> channels) {
        this.channels.removeAll(channels);
    }

    public boolean hasChannel(final String channel) {
        return this.channels.contains(channel);
    }

}
