package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The maps the server has sent: each Bedrock map id gets a Java map id the first time it is seen,
 * and the last known data of each map is kept.
 */
public class MapTracker implements StorableObject {

    private final Map<Long, Integer> javaIds = new HashMap<>();
    private final Map<Long, MapData> maps = new HashMap<>();
    private int nextJavaId;

    /**
     * Records a map update. A missing scale or creation id list keeps the one known before.
     */
    public MapData updateData(final long bedrockId, final byte dimension, final boolean locked, final BlockPosition origin, final Byte scale, final List<Long> creationMapIds) {
        final MapData previous = this.maps.get(bedrockId);
        final byte mapScale = scale != null ? scale : previous != null ? previous.scale() : 0;
        final List<Long> mapIds = creationMapIds != null ? List.copyOf(creationMapIds) : previous != null ? previous.creationMapIds() : List.of();
        final MapData data = new MapData(bedrockId, dimension, locked, origin, mapScale, mapIds);
        this.maps.put(bedrockId, data);
        return data;
    }

    public int javaId(final long bedrockId) {
        return this.javaIds.computeIfAbsent(bedrockId, id -> this.nextJavaId++);
    }

    /**
     * The last data of a map, or null if the server has sent none.
     */
    public MapData mapData(final long bedrockId) {
        return this.maps.get(bedrockId);
    }

    /**
     * The ids of the maps this map was created from, empty if unknown.
     */
    public List<Long> creationMapIds(final long bedrockId) {
        final MapData data = this.maps.get(bedrockId);
        return data == null ? List.of() : data.creationMapIds();
    }

    public record MapData(long bedrockId, byte dimension, boolean locked, BlockPosition origin, byte scale, List<Long> creationMapIds) {

        /**
         * Java maps have scales 0 to 4 like Bedrock; anything outside is clamped.
         */
        public byte javaScale() {
            return (byte) Math.max(0, Math.min(4, this.scale));
        }
    }

}
