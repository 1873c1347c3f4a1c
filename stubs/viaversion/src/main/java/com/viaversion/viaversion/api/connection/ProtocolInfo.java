// Working replacement of the packet library's ProtocolInfo: a connection's states and protocol pipeline.
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.ProtocolPipeline;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public final class ProtocolInfo {

    private final ProtocolPipeline pipeline;
    private volatile State clientState = State.HANDSHAKE;
    private volatile State serverState = State.HANDSHAKE;
    private volatile ProtocolVersion serverProtocolVersion;

    public ProtocolInfo(final UserConnection user) {
        this.pipeline = new ProtocolPipeline(user);
    }

    public State getClientState() {
        return this.clientState;
    }

    public State getServerState() {
        return this.serverState;
    }

    public void setClientState(final State clientState) {
        this.clientState = clientState;
    }

    public void setServerState(final State serverState) {
        this.serverState = serverState;
    }

    public void setState(final State state) {
        this.clientState = state;
        this.serverState = state;
    }

    public ProtocolPipeline getPipeline() {
        return this.pipeline;
    }

    public ProtocolVersion serverProtocolVersion() {
        return this.serverProtocolVersion;
    }

    public void setServerProtocolVersion(final ProtocolVersion serverProtocolVersion) {
        this.serverProtocolVersion = serverProtocolVersion;
    }
}
