/*
 * Holds fog settings for the viabedrock:fog plugin channel and the binary codec for them. The
 * settings are an ordered list of layers, per-biome layers and default distances keyed by medium
 * name. Each record constructor checks its limits and copies its collections into immutable ones,
 * so a built state stays within the sizes the codec reads. TYPE.read decodes a versioned payload
 * through these same constructors, so bad payload values surface as IllegalArgumentException.
 * TYPE.write emits the same field order without checking again.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record FogState(List<Layer> layers, Map<String, Layer> biomes, Map<String, Distance> defaults) {

    public static final String CHANNEL = "viabedrock:fog";
    public static final int VERSION = 3;
    /**
     * Both caps are enforced twice: in the constructor, and by the codec's counts before any
     * element is read.
     */
    public static final int MAX_LAYERS = 16, MAX_BIOMES = 1024;
    /**
     * Caps the medium entries in any single distance map, for the defaults and for each layer.
     */
    private static final int MAX_SETTINGS = 16;
    public static final FogState EMPTY = new FogState(List.of(), Map.of(), Map.of());

    /**
     * Layers are copied first so the size check and the stored list see the same snapshot; the
     * biome cap is checked on the raw map size, before keys are merged.
     */
    public FogState(List<Layer> layers, Map<String, Layer> biomes, Map<String, Distance> defaults) {
        layers = List.copyOf(layers);
        if (layers.size() > MAX_LAYERS || biomes.size() > MAX_BIOMES) {
            throw new IllegalArgumentException("Too many fog layers or biomes");
        }
        final Map<String, Layer> canonicalBiomes = new LinkedHashMap<>();
        for (final Map.Entry<String, Layer> biome : biomes.entrySet()) {
            // Emptiness is checked on the raw key and length on the namespaced key, which allows
            // 1 to 256 characters once stored.
            if (biome.getKey().isEmpty() || Key.namespaced(biome.getKey()).length() > 256) {
                throw new IllegalArgumentException("Invalid fog biome");
            }
            final String canonical = Key.namespaced(biome.getKey());
            // Duplicates are judged on the namespaced key, so two different raw keys that
            // namespace to the same string are rejected instead of one silently replacing the
            // other.
            if (canonicalBiomes.put(canonical, biome.getValue()) != null) {
                throw new IllegalArgumentException("Duplicate fog biome");
            }
        }
        // Map.copyOf returns an immutable map with unspecified iteration order, so biomes may be
        // written in a different order than they were read.
        biomes = Map.copyOf(canonicalBiomes);
        defaults = immutableDistances(defaults);
        this.layers = layers;
        this.biomes = biomes;
        this.defaults = defaults;
    }

    /**
     * Shared by the defaults and by every layer: rejects more than 16 entries or a medium name
     * outside 1 to 64 characters, then returns an immutable copy.
     */
    private static Map<String, Distance> immutableDistances(final Map<String, Distance> distances) {
        if (distances.size() > MAX_SETTINGS) {
            throw new IllegalArgumentException("Too many fog settings");
        }
        for (final String medium : distances.keySet()) {
            if (medium.isEmpty() || medium.length() > 64) {
                throw new IllegalArgumentException("Invalid fog medium");
            }
        }
        return Map.copyOf(distances);
    }

    public record Layer(String identifier, Map<String, Distance> distances) {
        public Layer(final String identifier, final Map<String, Distance> distances) {
            // The identifier must be non-null and 1 to 256 characters long.
            if (identifier == null || identifier.isEmpty() || identifier.length() > 256) {
                throw new IllegalArgumentException("Invalid fog layer");
            }
            final Map<String, Distance> copy = immutableDistances(distances);
            this.identifier = identifier;
            this.distances = copy;
        }
    }

    public record Distance(float start, float end, int color, boolean renderRelative, Transition transition) {
        public Distance {
            // Both bounds must be finite, end at least 0 and start no greater than end, and the
            // colour must be RGB with the top byte clear. A relative distance keeps start at or
            // above -1 and end at or below 1; an absolute one needs start of at least 0. A
            // transition's initial distance may not carry its own transition, so nesting stops at
            // one level.
            if (!Float.isFinite(start) || !Float.isFinite(end) || end < 0 || start > end
                    || (color & 0xFF000000) != 0 || (renderRelative ? start < -1 || end > 1 : start < 0)
                    || transition != null && transition.initial.transition != null) {
                throw new IllegalArgumentException("Invalid fog distance");
            }
        }

        /**
         * Builds a distance with no transition; the codec uses it for a transition's initial
         * distance.
         */
        public Distance(final float start, final float end, final int color, final boolean renderRelative) {
            this(start, end, color, renderRelative, null);
        }

        /**
         * Scales by render distance only when relative: a start of 0.25 with render distance 64
         * gives 16, while an absolute start is returned unchanged.
         */
        public float start(final float renderDistance) {
            return this.renderRelative ? this.start * renderDistance : this.start;
        }

        public float end(final float renderDistance) {
            return this.renderRelative ? this.end * renderDistance : this.end;
        }
    }

    public record Transition(Distance initial, float minPercent, float midSeconds, float midPercent, float maxSeconds) {
        public Transition {
            // Only the presence of initial and the finiteness of the four numbers are checked; no
            // range or ordering between them is enforced.
            if (initial == null || !Float.isFinite(minPercent) || !Float.isFinite(midSeconds) || !Float.isFinite(midPercent) || !Float.isFinite(maxSeconds)) {
                throw new IllegalArgumentException("Invalid fog transition");
            }
        }
    }

    public static final Type<FogState> TYPE = new Type<>(FogState.class) {
        @Override
        public FogState read(final ByteBuf buffer) {
            // The payload is a VAR_INT version equal to VERSION, then a layer count and the
            // layers, then a biome count and the biome entries, then the default distance map.
            if (Types.VAR_INT.readPrimitive(buffer) != VERSION) {
                throw new IllegalArgumentException("Unsupported fog payload version");
            }
            // The count is bounded before the list is sized, so a huge count fails instead of
            // allocating.
            final int count = this.boundedCount(buffer, MAX_LAYERS);
            final List<Layer> layers = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                layers.add(this.readLayer(buffer));
            }
            final Map<String, Layer> biomes = new LinkedHashMap<>();
            for (int i = this.boundedCount(buffer, MAX_BIOMES); i > 0; i--) {
                final String biome = Types.STRING.read(buffer);
                // Duplicates are caught here on raw keys; the constructor checks again after
                // namespacing.
                if (biomes.put(biome, this.readLayer(buffer)) != null) {
                    throw new IllegalArgumentException("Duplicate fog biome");
                }
            }
            final Map<String, Distance> defaults = this.readDistances(buffer);
            // Any bytes left after the defaults fail the whole read.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected fog payload fields");
            }
            // Building through the constructor applies the same limits as building in code.
            return new FogState(layers, biomes, defaults);
        }

        @Override
        public void write(final ByteBuf buffer, final FogState state) {
            Types.VAR_INT.writePrimitive(buffer, VERSION);
            Types.VAR_INT.writePrimitive(buffer, state.layers.size());
            for (final Layer layer : state.layers) {
                this.writeLayer(buffer, layer);
            }
            Types.VAR_INT.writePrimitive(buffer, state.biomes.size());
            for (final Map.Entry<String, Layer> biome : state.biomes.entrySet()) {
                Types.STRING.write(buffer, biome.getKey());
                this.writeLayer(buffer, biome.getValue());
            }
            this.writeDistances(buffer, state.defaults);
        }

        private Layer readLayer(final ByteBuf buffer) {
            return new Layer(Types.STRING.read(buffer), this.readDistances(buffer));
        }

        private void writeLayer(final ByteBuf buffer, final Layer layer) {
            Types.STRING.write(buffer, layer.identifier);
            this.writeDistances(buffer, layer.distances);
        }

        private Map<String, Distance> readDistances(final ByteBuf buffer) {
            final Map<String, Distance> distances = new LinkedHashMap<>();
            for (int i = this.boundedCount(buffer, MAX_SETTINGS); i > 0; i--) {
                final String medium = Types.STRING.read(buffer);
                // Java evaluates arguments left to right, so the reads follow the wire order. That
                // order is start, end, colour, relative flag and a transition flag; if the flag is
                // set, the initial distance's four fields follow, then minPercent, midSeconds,
                // midPercent and maxSeconds.
                final Distance distance = new Distance(buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readBoolean(),
                        buffer.readBoolean() ? new Transition(new Distance(buffer.readFloat(), buffer.readFloat(), buffer.readInt(),
                                buffer.readBoolean()), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()) : null);
                if (distances.put(medium, distance) != null) {
                    throw new IllegalArgumentException("Duplicate fog medium");
                }
            }
            return distances;
        }

        // Mirrors readDistances field for field; counts are not checked here because the
        // constructors already bound them.
        private void writeDistances(final ByteBuf buffer, final Map<String, Distance> distances) {
            Types.VAR_INT.writePrimitive(buffer, distances.size());
            for (final Map.Entry<String, Distance> entry : distances.entrySet()) {
                Types.STRING.write(buffer, entry.getKey());
                final Distance distance = entry.getValue();
                buffer.writeFloat(distance.start).writeFloat(distance.end).writeInt(distance.color).writeBoolean(distance.renderRelative);
                final Transition transition = distance.transition;
                buffer.writeBoolean(transition != null);
                if (transition != null) {
                    final Distance initial = transition.initial;
                    buffer.writeFloat(initial.start).writeFloat(initial.end).writeInt(initial.color).writeBoolean(initial.renderRelative);
                    buffer.writeFloat(transition.minPercent).writeFloat(transition.midSeconds)
                            .writeFloat(transition.midPercent).writeFloat(transition.maxSeconds);
                }
            }
        }

        // Reads a VAR_INT count and rejects a negative value or one above maximum before any list
        // or map is filled.
        private int boundedCount(final ByteBuf buffer, final int maximum) {
            final int count = Types.VAR_INT.readPrimitive(buffer);
            if (count < 0 || count > maximum) {
                throw new IllegalArgumentException("Invalid fog payload count");
            }
            return count;
        }
    };

}
