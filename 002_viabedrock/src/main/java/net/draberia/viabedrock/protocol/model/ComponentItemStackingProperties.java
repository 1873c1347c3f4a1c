package net.draberia.viabedrock.protocol.model;

/**
 * Stacking of an item defined by its components.
 */
public record ComponentItemStackingProperties(int maximumStackSize) implements ItemStackingProperties {
}
