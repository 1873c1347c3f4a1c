package net.draberia.viabedrock.protocol.model;

/**
 * A cooking screen's preferences: the furnace type (1 furnace, 2 blast furnace, 3 smoker), the
 * selected tab, recipe filtering and the layout.
 */
public record FurnaceOptions(int furnaceType, int leftTab, boolean filtering, int layout) {
}
