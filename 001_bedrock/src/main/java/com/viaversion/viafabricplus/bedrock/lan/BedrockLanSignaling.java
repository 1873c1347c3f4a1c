/*
 * Signals a LAN world for a NetherNet client over one UDP socket. connect opens the socket and
 * records the world, and setSignalHandler must run before sendDescription, because the request
 * text carries its connection id and the answer goes to its handler. sendDescription sends one
 * encrypted discovery message and then starts a receive loop on the common pool, which returns
 * after the first answer addressed from the world to this side. Every method but receive and
 * readMessage holds the instance lock, and close ends the loop by closing the socket.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import org.cloudburstmc.netty.channel.nethernet.NetherNetConstants;
import org.cloudburstmc.netty.channel.nethernet.signaling.IceServerInfo;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetSignaling;

/**
 * Use one instance per connection. It signals a LAN world over its discovery socket: the offer
 * goes to the world's responder as a discovery message for the world's network id, and the
 * message that comes back for this side's id goes to the signal handler.
 */
public final class BedrockLanSignaling implements NetherNetClientSignaling {
    /**
     * Written as the type of each message sent; readMessage rejects packets of any other type.
     */
    private static final int MESSAGE = 2;

    /**
     * Answers must name this id as their recipient, so it stays fixed for the instance.
     */
    private final long localNetworkId = ThreadLocalRandom.current().nextLong();
    private DatagramSocket socket;
    private BedrockLanWorld world;
    private boolean closed;
    private String connectionId;
    private NetherNetSignaling.SignalHandler handler;
    private FailureHandler failure;

    @Override
    public boolean usesTrickleIce() {
        return false;
    }

    @Override
    public synchronized CompletableFuture<List<IceServerInfo>> connect(final SocketAddress remoteAddress) {
        // A wrong address type fails the returned future instead of throwing to the caller.
        if (!(remoteAddress instanceof final BedrockLanAddress address)) return CompletableFuture.failedFuture(new IllegalArgumentException("LAN signaling requires a LAN world address"));
        try {
            // Port 0 binds whatever free local port the system picks.
            this.socket = new DatagramSocket(0);
        } catch (final SocketException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        this.world = address.world();
        // The answer comes back over the same socket, so no ICE servers are offered.
        return CompletableFuture.completedFuture(List.of());
    }

    /**
     * Sends "CONNECTREQUEST id offer" and waits on the common pool for the world's answer.
     */
    @Override
    public synchronized void sendDescription(final String targetNetworkId, final String description) {
        // The connection id comes from setSignalHandler, which is why that call has to come first.
        final byte[] data = ("CONNECTREQUEST " + this.connectionId + " " + description).getBytes(StandardCharsets.UTF_8);
        final ByteBuf message = Unpooled.buffer();
        try {
            // The discovery header (type, sender, 8 zero bytes), then the recipient and the text with its length.
            message.writeShortLE(MESSAGE).writeLongLE(this.localNetworkId).writeZero(8)
                .writeLongLE(this.world.networkId()).writeIntLE(data.length).writeBytes(data);
            final byte[] packet = NetherNetConstants.encryptDiscoveryPacket(message);
            this.socket.send(new DatagramPacket(packet, packet.length, this.world.responder()));
        } catch (final Exception exception) {
            // Only the exception's class name reaches the failure handler, and no receive loop is
            // started.
            this.fail("NetherNet LAN signaling failed: " + exception.getClass().getSimpleName());
            return;
        } finally {
            // Runs on both the success and failure paths, so the buffer is always released.
            message.release();
        }
        CompletableFuture.runAsync(this::receive);
    }

    private void receive() {
        // Read once, so the loop keeps using this socket; close() closes it, receive throws and
        // the loop returns.
        final DatagramSocket socket = this.socket;
        while (!socket.isClosed()) {
            // A datagram longer than 8192 bytes is cut to this size.
            final DatagramPacket response = new DatagramPacket(new byte[8192], 8192);
            try {
                socket.receive(response);
            } catch (final Exception closed) {
                return;
            }
            final String signal = this.readMessage(response);
            // Packets that are not an answer for this side are skipped and listening goes on.
            if (signal != null) {
                this.answer(signal);
                return;
            }
        }
    }

    /**
     * The text of a discovery message from the world to this side, or null for any other packet.
     */
    private String readMessage(final DatagramPacket packet) {
        final ByteBuf encrypted = Unpooled.wrappedBuffer(packet.getData(), 0, packet.getLength());
        try {
            final ByteBuf message = NetherNetConstants.decryptDiscoveryPacket(encrypted);
            if (message == null) return null;
            try {
                // The layout mirrors sendDescription with sender and recipient swapped: the sender
                // must be the world, the eight zero bytes are skipped, and the recipient must be
                // this side.
                if (message.readUnsignedShortLE() != MESSAGE || message.readLongLE() != this.world.networkId()) return null;
                message.skipBytes(8);
                if (message.readLongLE() != this.localNetworkId) return null;
                return message.readCharSequence(message.readIntLE(), StandardCharsets.UTF_8).toString();
            } finally {
                message.release();
            }
        } catch (final Exception ignored) {
            return null;
        } finally {
            encrypted.release();
        }
    }

    private synchronized void answer(final String signal) {
        // Checked under the lock, so an answer arriving after close or removeSignalHandler is
        // dropped.
        if (!this.closed && this.handler != null) this.handler.onSignal(signal);
    }

    private void fail(final String reason) {
        if (this.failure != null) this.failure.onFailure(reason);
    }

    @Override
    public synchronized void setSignalHandler(final String connectionId, final NetherNetSignaling.SignalHandler handler) {
        this.connectionId = connectionId;
        this.handler = handler;
    }

    @Override
    public synchronized void removeSignalHandler(final String connectionId) {
        // A handler set for another connection id is left in place.
        if (connectionId.equals(this.connectionId)) this.handler = null;
    }

    @Override
    public synchronized void setFailureHandler(final FailureHandler handler) {
        this.failure = handler;
    }

    @Override
    public String getLocalNetworkId() {
        // Unsigned, so a negative id prints as a positive number, for example -1 gives
        // 18446744073709551615.
        return Long.toUnsignedString(this.localNetworkId);
    }

    @Override
    public synchronized boolean isActive() {
        return !this.closed;
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        this.handler = null;
        this.failure = null;
        // The socket is still null when connect never got past the address check or the socket
        // failed to open.
        if (this.socket != null) this.socket.close();
    }
}
