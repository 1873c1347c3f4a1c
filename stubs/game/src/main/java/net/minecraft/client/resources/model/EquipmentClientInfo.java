// Stand-in for the game's client class EquipmentClientInfo (plain).
package net.minecraft.client.resources.model;

public record EquipmentClientInfo() {
}
