// Plain stand-in for the NetherNet transport's client channel (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet;

import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;

/**
 * The client side of a NetherNet connection. Connecting first exchanges session descriptions
 * through the signaling; the stand-in has no WebRTC, so its data channel is a TCP stream to the
 * first candidate of the peer's answer.
 */
public class NetherNetClientChannel extends NioSocketChannel {
    private static final String OFFER = "v=0\r\ns=-\r\nt=0 0\r\nm=application 9 TCP webrtc-datachannel\r\n";

    private final NetherNetClientSignaling signaling;

    public NetherNetClientChannel(final NetherNetClientSignaling signaling) {
        this.signaling = signaling;
    }

    /**
     * Blocks the event loop for the signaling, at most the connect timeout per step.
     */
    @Override
    protected boolean doConnect(final SocketAddress remoteAddress, final SocketAddress localAddress) throws Exception {
        final long timeout = this.config().getConnectTimeoutMillis();
        final String connectionId = Long.toUnsignedString(ThreadLocalRandom.current().nextLong());
        final CompletableFuture<String> answer = new CompletableFuture<>();
        this.signaling.connect(remoteAddress).get(timeout, TimeUnit.MILLISECONDS);
        this.signaling.setSignalHandler(connectionId, answer::complete);
        this.signaling.setFailureHandler(reason -> answer.completeExceptionally(new ConnectException(reason)));
        // The peer is reached through the signaling's own endpoint, which the address names.
        this.signaling.sendDescription(String.valueOf(remoteAddress), OFFER);
        final String signal = answer.get(timeout, TimeUnit.MILLISECONDS);
        this.signaling.removeSignalHandler(connectionId);
        return super.doConnect(candidate(signal), localAddress);
    }

    /**
     * "CONNECTRESPONSE id sdp": the address of the answer's first "a=candidate:" line, whose
     * fifth and sixth fields are the host and port.
     */
    private static InetSocketAddress candidate(final String signal) throws ConnectException {
        for (final String line : signal.split("\r?\n")) {
            final int start = line.indexOf("a=candidate:");
            if (start >= 0) {
                final String[] fields = line.substring(start).split(" ");
                return new InetSocketAddress(fields[4], Integer.parseInt(fields[5]));
            }
        }
        throw new ConnectException("NetherNet answer has no candidate");
    }
}
