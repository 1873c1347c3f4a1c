// Stand-in for the game's client class EquipmentClientInfo (plain).
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public record EquipmentClientInfo(Map<LayerType, List<Layer>> layers) {
    public record Layer(Identifier textureId) {
    }

    public enum LayerType {
        HUMANOID,
        HUMANOID_LEGGINGS,
        WINGS,
        HUMANOID_BABY
    }
}
