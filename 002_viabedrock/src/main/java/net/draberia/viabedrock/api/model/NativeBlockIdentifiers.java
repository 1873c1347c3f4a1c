package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Messages that keep the client's copy of the native block states of one dimension: a Reset
 * starts over, sections and single updates carry state ids, a Dictionary names them and Forget
 * drops a chunk. Layer 0 holds blocks and layer 1 the extra (liquid) layer.
 */
public sealed interface NativeBlockIdentifiers {

    int dimension();

    /**
     * Returns the layer when it is 0 or 1 and throws otherwise.
     */
    static int layer(final int layer) {
        if (layer != 0 && layer != 1) {
            throw new IllegalArgumentException("Invalid native block layer " + layer);
        }
        return layer;
    }

    /**
     * The world of the dimension: its lowest y, its height, the state id of air and the Bedrock
     * base game version, or null.
     */
    record Reset(int dimension, int minY, int height, int air, String baseGameVersion) implements NativeBlockIdentifiers {
    }

    record Section(int dimension, int chunkX, int chunkZ, int sectionY, int layer, NativeBlockSection blocks) implements NativeBlockIdentifiers {
    }

    record Update(int dimension, BlockPosition position, int layer, int state) implements NativeBlockIdentifiers {
    }

    record Dictionary(int dimension, List<Name> names) implements NativeBlockIdentifiers {
        public Dictionary {
            names = List.copyOf(names);
        }
    }

    record Forget(int dimension, int chunkX, int chunkZ) implements NativeBlockIdentifiers {
    }

    /**
     * What a state id stands for: the block identifier and properties, the Java id of its liquid
     * (-1 for none), its friction and its camera geometry.
     */
    record Name(int state, String identifier, Map<String, String> properties, int fluidJavaId, float friction, NativeBlockGeometry geometry) {

        public Name {
            properties = Map.copyOf(properties);
        }

        /**
         * The bytes this name is counted as while retained: its strings in UTF-8, six floats per
         * camera box and a fixed 16 for the rest.
         */
        public int encodedSize() {
            int size = 16 + this.identifier.getBytes(StandardCharsets.UTF_8).length + this.geometry.cameraBoxes().size() * 24;
            for (final Map.Entry<String, String> property : this.properties.entrySet()) {
                size += property.getKey().getBytes(StandardCharsets.UTF_8).length + property.getValue().getBytes(StandardCharsets.UTF_8).length;
            }
            return size;
        }
    }

}
