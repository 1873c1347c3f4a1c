/*
 * Holds the trim patterns and materials known for a connection as unchangeable lists, with
 * material looking up one material by its id.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.List;
import java.util.Optional;

public final class TrimDataStorage implements StorableObject {
    private final List<Pattern> patterns;
    private final List<Material> materials;

    public TrimDataStorage(final List<Pattern> patterns, final List<Material> materials) {
        // List.copyOf keeps later changes to the caller's lists from showing here and throws on
        // null elements.
        this.patterns = List.copyOf(patterns);
        this.materials = List.copyOf(materials);
    }

    public List<Pattern> patterns() {
        return this.patterns;
    }

    public List<Material> materials() {
        return this.materials;
    }

    public Optional<Material> material(final String materialId) {
        // A linear scan in which the first entry with the id wins; no match gives an empty
        // Optional.
        return this.materials.stream().filter(material -> material.materialId().equals(materialId)).findFirst();
    }

    public record Pattern(String itemName, String patternId) {
    }

    public record Material(String materialId, String color, String itemName) {
    }
}
