/*
 * Turns an actor's integer metadata and identifier into a fixed set of named float values. FIELDS
 * pairs each name with a query function: names() exposes the keys, and values() runs every query
 * against one metadata map. A metadata entry that is missing reads as 0.
 */
package net.draberia.viabedrock.api.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;

public final class NativeActorIntegerQueries {

    /**
     * Map.of defines no iteration order, so the order of names() and of values() must not be
     * relied on. life_span clamps negative values to 0, heartbeat_interval divides by 20 (40 gives
     * 2.0), and the last two entries are 0 for any other identifier.
     */
    private static final Map<String, ToFloatBiFunction> FIELDS = Map.of(
        "skin_id", raw(ActorDataIds.SKIN_ID),
        "trade_tier", raw(ActorDataIds.TRADE_TIER),
        "max_trade_tier", raw(ActorDataIds.MAX_TRADE_TIER),
        "structural_integrity", raw(ActorDataIds.STRUCTURAL_INTEGRITY),
        "fuse_time", raw(ActorDataIds.FUSE_TIME),
        "life_span", (identifier, metadata) -> Math.max(0, metadata.getOrDefault(ActorDataIds.DATA_LIFETIME_TICKS, 0)),
        "heartbeat_interval", (identifier, metadata) -> metadata.getOrDefault(ActorDataIds.HEARTBEAT_INTERVAL_TICKS, 0) / 20F,
        "invulnerable_ticks", (identifier, metadata) -> "minecraft:wither".equals(identifier) ? metadata.getOrDefault(ActorDataIds.INV, 0) : 0F,
        "texture_frame_index", (identifier, metadata) -> "minecraft:xp_orb".equals(identifier) ? experienceFrame(metadata.getOrDefault(ActorDataIds.VALUE, 0)) : 0F
    );

    /**
     * Ascending thresholds; experienceFrame returns how many of them a value reaches.
     */
    private static final int[] EXPERIENCE_FRAMES = {3, 7, 17, 37, 73, 149, 307, 617, 1237, 2477};

    private NativeActorIntegerQueries() {
    }

    public static Set<String> names() {
        return FIELDS.keySet();
    }

    /**
     * A null metadata map gives an empty map. Otherwise the result holds one entry per name and
     * cannot be modified.
     */
    public static Map<String, Float> values(final String identifier, final Map<ActorDataIds, Integer> metadata) {
        if (metadata == null) return Map.of();
        final Map<String, Float> values = new HashMap<>();
        FIELDS.forEach((name, query) -> values.put(name, query.apply(identifier, metadata)));
        return Map.copyOf(values);
    }

    /**
     * Walks the thresholds until the first one the value is below. For example, 20 passes 3, 7 and
     * 17 but not 37, so it gives 3. Values under 3 give 0, and 2477 or more gives 10.
     */
    static float experienceFrame(final int value) {
        int frame = 0;
        while (frame < EXPERIENCE_FRAMES.length && value >= EXPERIENCE_FRAMES[frame]) frame++;
        return frame;
    }

    /**
     * Builds a query that ignores the identifier and returns the stored integer as a float.
     */
    private static ToFloatBiFunction raw(final ActorDataIds id) {
        return (identifier, metadata) -> metadata.getOrDefault(id, 0).floatValue();
    }

    @FunctionalInterface
    private interface ToFloatBiFunction {
        float apply(String identifier, Map<ActorDataIds, Integer> metadata);
    }

}
