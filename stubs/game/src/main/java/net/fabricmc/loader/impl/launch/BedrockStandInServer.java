// Plain stand-in for the Bedrock servers the mod's server list and LAN screen talk to: on this machine's loopback address it answers the HTTP join-info request and a NetherNet offer (its answer names a loopback TCP port that takes the data channel), serves a server catalogue listing itself, and answers NetherNet LAN discovery and an offer sent over it on its port.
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
    private final ServerSocket front;
    private final DatagramSocket lan;
    private final ServerSocket peers;
    private final List<Socket> joined = new CopyOnWriteArrayList<>();

    public BedrockStandInServer(final String name, final String version, final int protocol, final int players, final int maxPlayers) throws IOException {
        this.name = name;
        this.version = version;
        this.protocol = protocol;
        this.players = players;
        this.maxPlayers = maxPlayers;
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        this.http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        this.front = new ServerSocket(0, 0, loopback);
        this.peers = new ServerSocket(0, 0, loopback);
        // GET /v1/join is the join info; POST /v1/join/<id> an offer, answered with this port as the only candidate.
        this.http.createContext("/v1/join", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                answer(exchange, "application/sdp", this.sdpAnswer());
                return;
            }
            answer(exchange, "{\"name\":\"" + name + "\",\"version\":\"" + version
                + "\",\"protocol\":" + protocol + ",\"players\":" + players + ",\"maxPlayers\":" + maxPlayers + "}");
        });
        this.http.createContext("/servers", exchange -> answer(exchange, "[{\"id\":\"stand-in\",\"name\":\"" + name
            + "\",\"creator\":\"stand-in\",\"featured\":true,\"experienceId\":\"stand-in\",\"host\":\"" + loopback.getHostAddress()
            + "\",\"port\":" + this.front.getLocalPort() + "}]"));
        this.http.createContext("/counts", exchange -> answer(exchange, "{\"stand-in\":" + players + "}"));
        this.http.start();
        this.lan = new DatagramSocket(new InetSocketAddress(loopback, LAN_PORT));
        final Thread responder = new Thread(this::answerDiscovery, "Bedrock stand-in LAN");
        responder.setDaemon(true);
        responder.start();
        daemon(this::acceptFront, "Bedrock stand-in HTTP");
        daemon(this::acceptPeers, "Bedrock stand-in NetherNet");
    }

    /**
     * The catalogue's base URL, for example http://127.0.0.1:41234.
     */
    public String catalog() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + this.front.getLocalPort();
    }

    /**
     * The answer to a NetherNet offer: this server's peer port as the only candidate.
     */
    private String sdpAnswer() {
        return "v=0\r\ns=-\r\nt=0 0\r\nm=application 9 TCP webrtc-datachannel\r\na=candidate:1 1 tcp 1 "
            + InetAddress.getLoopbackAddress().getHostAddress() + " " + this.peers.getLocalPort() + " typ host\r\n";
    }

    private static void answer(final com.sun.net.httpserver.HttpExchange exchange, final String json) throws IOException {
        answer(exchange, "application/json", json);
    }

    private static void answer(final com.sun.net.httpserver.HttpExchange exchange, final String type, final String text) throws IOException {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void daemon(final Runnable task, final String name) {
        final Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The HTTP port clients see. A TLS hello (first byte 0x16) gets the 400 a plain HTTP server
     * answers it with, so a client trying HTTPS first falls back to HTTP at once; anything else is
     * passed on to the HTTP server.
     */
    private void acceptFront() {
        while (!this.front.isClosed()) {
            try {
                final Socket client = this.front.accept();
                daemon(() -> this.pass(client), "Bedrock stand-in HTTP client");
            } catch (final IOException closed) {
                return;
            }
        }
    }

    private void pass(final Socket client) {
        try (client; Socket server = new Socket(this.http.getAddress().getAddress(), this.http.getAddress().getPort())) {
            final int first = client.getInputStream().read();
            if (first < 0) {
                return;
            }
            if (first == 0x16) {
                client.getOutputStream().write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            server.getOutputStream().write(first);
            daemon(() -> {
                try {
                    client.getInputStream().transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (final IOException ignored) {
                }
            }, "Bedrock stand-in HTTP request");
            server.getInputStream().transferTo(client.getOutputStream());
        } catch (final IOException ignored) {
        }
    }

    /**
     * Holds each peer's data channel open until close.
     */
    private void acceptPeers() {
        while (!this.peers.isClosed()) {
            try {
                this.joined.add(this.peers.accept());
            } catch (final IOException closed) {
                return;
            }
        }
    }

    private void answerDiscovery() {
        final byte[] buffer = new byte[8192];
        while (!this.lan.isClosed()) {
            final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                this.lan.receive(request);
                final ByteBuf packet = NetherNetConstants.decryptDiscoveryPacket(Unpooled.wrappedBuffer(buffer, 0, request.getLength()));
                try {
                    // Type 2 is a message: a NetherNet offer, answered in kind; anything else a discovery request.
                    final byte[] response = packet.readUnsignedShortLE() == 2 ? this.offerAnswer(packet) : this.discoveryResponse();
                    this.lan.send(new DatagramPacket(response, response.length, request.getSocketAddress()));
                } finally {
                    packet.release();
                }
            } catch (final SocketException closed) {
                return;
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * After the type: the sender, 8 zero bytes, the recipient and "CONNECTREQUEST id offer" with its
     * length. The answer goes back to the sender the same way, from this world's network id.
     */
    private byte[] offerAnswer(final ByteBuf offer) throws Exception {
        final long sender = offer.readLongLE();
        offer.skipBytes(16);
        final String connectionId = offer.readCharSequence(offer.readIntLE(), StandardCharsets.UTF_8).toString().split(" ")[1];
        final byte[] answer = NetherNetConstants.buildSignalConnectResponse(connectionId, this.sdpAnswer()).getBytes(StandardCharsets.UTF_8);
        final ByteBuf packet = Unpooled.buffer();
        try {
            packet.writeShortLE(2).writeLongLE(NETWORK_ID).writeZero(8).writeLongLE(sender).writeIntLE(answer.length).writeBytes(answer);
            return NetherNetConstants.encryptDiscoveryPacket(packet);
        } finally {
            packet.release();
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
        try {
            this.front.close();
            this.peers.close();
            for (final Socket peer : this.joined) {
                peer.close();
            }
        } catch (final IOException ignored) {
        }
    }
}
