package com.viaversion.viafabricplus.bedrock.render.fog;

import net.draberia.viabedrock.api.model.FogState;

/**
 * The fog state of the current connection. Each connection begins a new generation, and a state
 * sent under an older generation is dropped.
 */
final class FogSession {
    private long generation;
    private FogState state = FogState.EMPTY;

    synchronized long begin() {
        this.state = FogState.EMPTY;
        return ++this.generation;
    }

    synchronized void accept(final long generation, final FogState state) {
        if (generation == this.generation) this.state = state;
    }

    /** Never null: EMPTY until a state arrives. */
    synchronized FogState snapshot() {
        return this.state;
    }

    synchronized void clear() {
        this.state = FogState.EMPTY;
        this.generation++;
    }
}
