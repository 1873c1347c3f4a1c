package com.viaversion.viafabricplus.bedrock.input;

import net.draberia.viabedrock.api.model.PlayerInput;

/**
 * Remembers the last raw input reported, so only changes are sent.
 */
final class RawInputTracker {
    /**
     * Null until the first report and after clear(), so the next sample always counts as changed.
     */
    private PlayerInput last;

    void clear() {
        this.last = null;
    }

    boolean changed(final PlayerInput input) {
        if (this.last != null && this.last.flags() == input.flags()) return false;
        this.last = input;
        return true;
    }
}
