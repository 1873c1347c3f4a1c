/*
 * Names the matchmaking states by wire id, 0–8, and maps an id back to its constant through a
 * static map. The only lookup needs a fallback for ids that are not listed.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * States of a Bedrock matchmaking queue.
 */
public enum MatchmakingState {

    Idle(0),
    Matchmaking(1),
    RequeueAsParty(2),
    MatchFound(3),
    TimedOut(4),
    ServerShutdown(5),
    PlayerLeftParty(6),
    Canceled(7),
    PlayerLeftServer(8);

    private static final Int2ObjectMap<MatchmakingState> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final MatchmakingState value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Returns the fallback for unlisted ids, for example 9. If the caller passes null as the
     * fallback, the result can be null.
     */
    public static MatchmakingState getByValue(final int value, final MatchmakingState fallback) {
        return BY_VALUE.getOrDefault(value, fallback);
    }

    private final int value;

    MatchmakingState(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
