// Plain stand-in for the NetherNet transport's signaling channel (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet.signaling;

/**
 * Carries signal messages (offers, answers, candidates) between the two peers.
 */
public interface NetherNetSignaling {
    void setSignalHandler(String connectionId, SignalHandler handler);

    void removeSignalHandler(String connectionId);

    void setFailureHandler(FailureHandler handler);

    String getLocalNetworkId();

    boolean isActive();

    void close();

    interface SignalHandler {
        void onSignal(String signal);
    }

    interface FailureHandler {
        void onFailure(String reason);
    }
}
