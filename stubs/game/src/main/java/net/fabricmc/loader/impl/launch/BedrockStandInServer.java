// Plain stand-in for the Bedrock servers the mod's server list and LAN screen talk to: on this machine's loopback address it answers the HTTP join-info request, serves a server catalogue listing itself, and answers NetherNet LAN discovery on its port.
package net.fabricmc.loader.impl.launch;

import com.sun.net.httpserver.HttpServer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;

/**
 * One Bedrock world named {@code name} with {@code players} of {@code maxPlayers} on board. The
 * catalogue's base URL is {@link #catalog()}; point the client's catalogue setting at it.
 */
public final class BedrockStandInServer implements AutoCloseable {
    public static final int LAN_PORT = 7551;
    public static final long NETWORK_ID = 0x5EEDL;

    private final String name;
    private final String version;
    private final int protocol;
    private final int players;
    private final int maxPlayers;
    private final HttpServer http;
    private final DatagramSocket lan;

    public BedrockStandInServer(final String name, final String version, final int protocol, final int players, final int maxPlayers) throws IOException {
        this.name = name;
        this.version = version;
        this.protocol = protocol;
        this.players = players;
        this.maxPlayers = maxPlayers;
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        this.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        this.http.createContext("/v1/join", exchange -> answer(exchange, "{\"name\":\"" + name + "\",\"version\":\"" + version
            + "\",\"protocol\":" + protocol + ",\"players\":" + players + ",\"maxPlayers\":" + maxPlayers + "}"));
        this.http.createContext("/servers", exchange -> answer(exchange, "[{\"id\":\"stand-in\",\"name\":\"" + name
            + "\",\"creator\":\"stand-in\",\"featured\":true,\"experienceId\":\"stand-in\",\"host\":\"" + loopback.getHostAddress()
            + "\",\"port\":" + this.http.getAddress().getPort() + "}]"));
        this.http.createContext("/counts", exchange -> answer(exchange, "{\"stand-in\":" + players + "}"));
        this.http.start();
        this.lan = new DatagramSocket(new InetSocketAddress(loopback, LAN_PORT));
        final Thread responder = new Thread(this::answerDiscovery, "Bedrock stand-in LAN");
        responder.setDaemon(true);
        responder.start();
    }

    /**
     * The catalogue's base URL, for example http://127.0.0.1:41234.
     */
    public String catalog() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + this.http.getAddress().getPort();
    }

    private static void answer(final com.sun.net.httpserver.HttpExchange exchange, final String json) throws IOException {
        final byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void answerDiscovery() {
        final byte[] buffer = new byte[8192];
        while (!this.lan.isClosed()) {
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                this.lan.receive(request);
                final byte[] response = this.discoveryResponse();
                this.lan.send(new DatagramPacket(response, response.length, request.getSocketAddress()));
            } catch (final SocketException closed) {
                return;
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Type 1, the network id, 8 zero bytes, then the advertisement as hex text with its length.
     */
    private byte[] discoveryResponse() throws Exception {
        final ByteBuf advertisement = Unpooled.buffer();
        advertisement.writeByte(7);
        writeString(advertisement, this.name);
        writeZigZag(advertisement, this.protocol);
        writeString(advertisement, this.version);
        writeString(advertisement, this.name);
        writeZigZag(advertisement, this.players);
        writeZigZag(advertisement, this.maxPlayers);
        writeZigZag(advertisement, 0);
        advertisement.writeBoolean(false);
        advertisement.writeBoolean(false);
        advertisement.writeBoolean(false);
        advertisement.writeBoolean(true);
        writeString(advertisement, "");
        writeZigZag(advertisement, 0);
        final byte[] hex = ByteBufUtil.hexDump(advertisement).getBytes(StandardCharsets.US_ASCII);
        advertisement.release();
        final ByteBuf packet = Unpooled.buffer();
        try {
            packet.writeShortLE(1).writeLongLE(NETWORK_ID).writeZero(8).writeIntLE(hex.length).writeBytes(hex);
            return NetherNetConstants.encryptDiscoveryPacket(packet);
        } finally {
            packet.release();
        }
    }

    private static void writeString(final ByteBuf data, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(data, bytes.length);
        data.writeBytes(bytes);
    }

    private static void writeZigZag(final ByteBuf data, final int value) {
        writeVarInt(data, (value << 1) ^ (value >> 31));
    }

    private static void writeVarInt(final ByteBuf data, int value) {
        while ((value & ~0x7F) != 0) {
            data.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        data.writeByte(value);
    }

    @Override
    public void close() {
        this.http.stop(0);
        this.lan.close();
    }
}
