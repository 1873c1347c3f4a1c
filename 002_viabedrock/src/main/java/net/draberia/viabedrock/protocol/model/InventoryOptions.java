package net.draberia.viabedrock.protocol.model;

/**
 * The player inventory screen's preferences: selected tabs, recipe filtering and the layouts of
 * the inventory and of the crafting table.
 */
public record InventoryOptions(int leftTab, int rightTab, boolean filtering, int inventoryLayout, int craftingLayout) {
}
