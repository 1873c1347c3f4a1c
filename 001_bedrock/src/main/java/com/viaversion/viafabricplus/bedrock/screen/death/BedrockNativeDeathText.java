/*
 * Holds one process-wide slot with the latest native death text and the connection it arrived on;
 * accept overwrites it and clear empties it. source returns the stored text only for the same
 * connection object, a matching lifetime (or a null lifetime), and an identical projected string.
 * All access is synchronized on the class.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.NativeDeathText;

/** Exact Bedrock reason retained only for the connection and actor lifetime that produced it. */
public final class BedrockNativeDeathText {

    private static Connection owner;
    private static NativeDeathText latest;

    private BedrockNativeDeathText() {
    }

    public static synchronized void accept(final Connection connection, final NativeDeathText text) {
        owner = connection;
        latest = text;
    }

    public static synchronized String source(
        final Connection connection, final UUID lifetime, final String projected
    ) {
        // Any mismatch returns null, so callers fall back to the projected text.
        if (latest == null || owner != connection
            || lifetime != null && !lifetime.equals(latest.lifetime())
            || !Objects.equals(latest.projected(), projected)) return null;
        return latest.source();
    }

    public static synchronized void clear() {
        owner = null;
        latest = null;
    }
}
