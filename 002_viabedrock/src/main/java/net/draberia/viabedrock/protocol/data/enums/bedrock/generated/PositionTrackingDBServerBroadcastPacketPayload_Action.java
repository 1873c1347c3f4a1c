/*
 * Names the position tracking broadcast actions by wire id, 0–2, and maps an id back to its
 * constant through a static map.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectMap;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Actions of the position tracking server broadcast.
 */
public enum PositionTrackingDBServerBroadcastPacketPayload_Action {

    Update(0),
    Destroy(1),
    NotFound(2);

    private static final Int2ObjectMap<PositionTrackingDBServerBroadcastPacketPayload_Action> BY_VALUE = new Int2ObjectOpenHashMap<>();

    static {
        for (final PositionTrackingDBServerBroadcastPacketPayload_Action value : values()) {
            BY_VALUE.put(value.value, value);
        }
    }

    /**
     * Ids outside 0–2 return null, so callers must handle that case.
     */
    public static PositionTrackingDBServerBroadcastPacketPayload_Action getByValue(final int value) {
        return BY_VALUE.get(value);
    }

    private final int value;

    PositionTrackingDBServerBroadcastPacketPayload_Action(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
