// Stand-in for the game's client class ServerAddress (plain).
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A bad port keeps the whole input as host with 25565 here; the game gives an invalid address.
     */
    public static ServerAddress parseString(final String input) {
        final int colon = input.lastIndexOf(':');
        if (colon > 0 && input.indexOf(':') == colon) {
            try {
                return new ServerAddress(input.substring(0, colon), Integer.parseInt(input.substring(colon + 1)));
            } catch (final NumberFormatException ignored) {
                return new ServerAddress(input, 25565);
            }
        }
        return new ServerAddress(input, 25565);
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    @Override
    public String toString() {
        return this.host + ":" + this.port;
    }
}
