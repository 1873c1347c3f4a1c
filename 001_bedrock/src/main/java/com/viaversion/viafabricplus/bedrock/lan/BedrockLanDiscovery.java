/*
 * Finds Bedrock worlds on the local network by broadcasting one encrypted NetherNet discovery
 * request and collecting replies for three seconds. discover runs the scan off the calling thread
 * through CompletableFuture.supplyAsync on the common pool. probe sends the request to loopback
 * and each IPv4 broadcast address, then hands every reply to readNetherNetResponse, which decrypts
 * and checks the header before readNetherNetAdvertisement parses the world details. Malformed
 * replies yield null and are dropped, so the result holds only validated worlds, one per network
 * id.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.jetbrains.annotations.Nullable;

public final class BedrockLanDiscovery {
    private static final int NETHERNET_PORT = 7551;
    private static final int MAX_PACKET_SIZE = 8192;
    private static final long SCAN_DURATION_NANOS = TimeUnit.SECONDS.toNanos(3);
    private static final SecureRandom RANDOM = new SecureRandom();

    private BedrockLanDiscovery() {
    }

    public static CompletableFuture<List<BedrockLanWorld>> discover() {
        return CompletableFuture.supplyAsync(BedrockLanDiscovery::probe);
    }

    private static List<BedrockLanWorld> probe() {
        final var worlds = new HashMap<Long, BedrockLanWorld>();

        // Port 0 lets the system pick a free local port, to which replies come back.
        try (final var socket = new DatagramSocket(0)) {
            socket.setBroadcast(true);
            // The 250 ms timeout wakes receive regularly so the deadline is rechecked; a scan can
            // therefore run up to about that much past three seconds.
            socket.setSoTimeout(250);

            final byte[] request = netherNetRequest();
            for (final var target : broadcastAddresses()) {
                try {
                    socket.send(new DatagramPacket(request, request.length, target, NETHERNET_PORT));
                } catch (final IOException ignored) {
                    // A target that cannot be reached is skipped; the others are still probed.
                }
            }

            final long deadline = System.nanoTime() + SCAN_DURATION_NANOS;
            while (System.nanoTime() < deadline) {
                final var response = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
                try {
                    socket.receive(response);
                } catch (final SocketTimeoutException ignored) {
                    continue;
                }

                final var responder = new InetSocketAddress(response.getAddress(), response.getPort());
                final var world = readNetherNetResponse(response.getData(), response.getLength(), responder);
                if (world != null) {
                    final var previous = worlds.get(world.networkId());
                    // The first reply for a network id is kept, except that a loopback reply gives
                    // way to a non-loopback one for the same world, so the stored responder
                    // prefers a network address over 127.0.0.1.
                    if (
                        previous == null
                            || previous.responder().getAddress().isLoopbackAddress()
                            && !world.responder().getAddress().isLoopbackAddress()
                    ) {
                        worlds.put(world.networkId(), world);
                    }
                }
            }
        } catch (final Exception ignored) {
            // Failures end the scan; worlds found so far are still returned.
        }

        return List.copyOf(worlds.values());
    }

    private static Set<InetAddress> broadcastAddresses() throws IOException {
        final var addresses = new HashSet<InetAddress>();
        // Loopback is always probed, so a world hosted on this machine is found even with no
        // usable network interface.
        addresses.add(InetAddress.getByName("127.0.0.1"));

        final var interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            final var network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;

            for (final var address : network.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                    addresses.add(address.getBroadcast());
                }
            }
        }
        return addresses;
    }

    private static byte[] netherNetRequest() throws Exception {
        final var data = Unpooled.buffer(18);
        try {
            // Plaintext of 18 bytes: a zero short, a random long and eight zero bytes, all
            // little-endian.
            data.writeShortLE(0).writeLongLE(RANDOM.nextLong()).writeZero(8);
            return NetherNetConstants.encryptDiscoveryPacket(data);
        } finally {
            data.release();
        }
    }

    static @Nullable BedrockLanWorld readNetherNetResponse(
        final byte[] packet, final int length, final InetSocketAddress responder
    ) {
        // Replies shorter than 50 bytes or longer than the receive buffer are rejected before any
        // decryption.
        if (length < 50 || length > MAX_PACKET_SIZE) return null;

        final var encrypted = Unpooled.wrappedBuffer(packet, 0, length);
        try {
            final var response = NetherNetConstants.decryptDiscoveryPacket(encrypted);
            if (response == null) return null;

            try {
                // These 22 bytes are the fixed header: a short that must be 1, the network id,
                // eight skipped bytes and the hex length.
                if (response.readableBytes() < 22 || response.readUnsignedShortLE() != 1) return null;

                final long networkId = response.readLongLE();
                response.skipBytes(8);
                final int hexLength = response.readIntLE();
                // The hex text must fill the rest of the packet exactly and hold whole bytes: a
                // length of 10 gives a 5-byte advertisement, while 9 is rejected as odd.
                if (
                    networkId == 0
                        || hexLength < 2
                        || hexLength > 4096
                        || (hexLength & 1) != 0
                        || response.readableBytes() != hexLength
                ) {
                    return null;
                }

                final byte[] hex = new byte[hexLength];
                response.readBytes(hex);
                final byte[] advertisement = HexFormat.of().parseHex(new String(hex, StandardCharsets.US_ASCII));
                return readNetherNetAdvertisement(advertisement, networkId, responder);
            } finally {
                // Each buffer is freed in its own finally, so early returns and exceptions,
                // including bad hex from parseHex, release both.
                response.release();
            }
        } catch (final Exception ignored) {
            return null;
        } finally {
            encrypted.release();
        }
    }

    static @Nullable BedrockLanWorld readNetherNetAdvertisement(
        final byte[] advertisement,
        final long networkId,
        final InetSocketAddress responder
    ) {
        final var data = Unpooled.wrappedBuffer(advertisement);
        try {
            // The advertisement must start with the byte 7; fields then follow in a fixed order,
            // and values read without being stored are consumed only to reach the next field.
            if (data.readUnsignedByte() != 7) return null;

            final var motd = readString(data);
            final int protocol = readZigZag(data);
            final var version = readString(data);
            final var levelName = readString(data);
            final int players = readZigZag(data);
            final int maxPlayers = readZigZag(data);
            readZigZag(data);
            readBoolean(data);
            readBoolean(data);
            final boolean onlineAuth = readBoolean(data);
            final boolean selfSignedAuth = readBoolean(data);
            final var nonce = readString(data);
            readZigZag(data);

            // Trailing bytes, a non-positive protocol or player limit, a player count outside 0 to
            // maxPlayers, or a world that accepts neither auth mode all reject the advertisement.
            if (
                data.isReadable()
                    || protocol <= 0
                    || players < 0
                    || maxPlayers <= 0
                    || players > maxPlayers
                    || (!onlineAuth && !selfSignedAuth)
            ) {
                return null;
            }

            return new BedrockLanWorld(
                responder,
                networkId,
                levelName.isBlank() ? motd : levelName,
                version,
                protocol,
                players,
                maxPlayers,
                onlineAuth,
                selfSignedAuth,
                nonce.isEmpty() ? null : nonce
            );
        } catch (final RuntimeException ignored) {
            // Reads past the end and the helpers' IllegalArgumentException are both
            // RuntimeExceptions, so any truncated or malformed field ends here as null.
            return null;
        } finally {
            data.release();
        }
    }

    private static boolean readBoolean(final ByteBuf data) {
        final int value = data.readUnsignedByte();
        if (value > 1) throw new IllegalArgumentException("Invalid LAN boolean");
        return value == 1;
    }

    private static int readZigZag(final ByteBuf data) {
        final int value = readVarInt(data);
        // Zig-zag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2; e.g. 3 gives (3 >>> 1) ^ -1 = 1 ^ -1 =
        // -2.
        return (value >>> 1) ^ -(value & 1);
    }

    private static int readVarInt(final ByteBuf data) {
        // Little-endian groups of seven bits, at most five bytes; e.g. 0xAC 0x02 gives 0x2C | (2
        // << 7) = 300.
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final int value = data.readUnsignedByte();
            // The fifth byte lands at bit 28, so only its low four bits fit in an int; any higher
            // bit, the continuation bit included, throws.
            if (shift == 28 && (value & 0xf0) != 0) {
                throw new IllegalArgumentException("LAN varint overflow");
            }
            result |= (value & 0x7f) << shift;
            if ((value & 0x80) == 0) return result;
        }
        throw new IllegalArgumentException("LAN varint too long");
    }

    private static String readString(final ByteBuf data) {
        final int length = readVarInt(data);
        // A five-byte varint can set bit 31 and come out negative, hence the lower bound; strings
        // are capped at 256 bytes and must fit in what is left.
        if (length < 0 || length > 256 || length > data.readableBytes()) {
            throw new IllegalArgumentException("Invalid LAN string length");
        }
        return data.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

}
