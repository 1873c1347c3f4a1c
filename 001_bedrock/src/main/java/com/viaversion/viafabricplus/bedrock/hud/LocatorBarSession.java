package com.viaversion.viafabricplus.bedrock.hud;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;

/**
 * The newest locator bar snapshot of the current session. Each clear starts a new generation, so a
 * snapshot queued before the clear is dropped when it arrives after it.
 */
final class LocatorBarSession {
    private long generation;
    private LocatorBarSnapshot snapshot;

    synchronized long generation() {
        return generation;
    }

    synchronized void accept(final long generation, final LocatorBarSnapshot snapshot) {
        if (generation == this.generation) this.snapshot = snapshot;
    }

    synchronized LocatorBarSnapshot snapshot() {
        return snapshot;
    }

    synchronized void clear() {
        generation++;
        snapshot = null;
    }
}
