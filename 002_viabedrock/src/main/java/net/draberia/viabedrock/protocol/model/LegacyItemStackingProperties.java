package net.draberia.viabedrock.protocol.model;

/**
 * Stacking of an item that is not defined by components: it may keep its damage in the auxiliary
 * value, up to maximumDamage.
 */
public record LegacyItemStackingProperties(int maximumStackSize, int maximumDamage) implements ItemStackingProperties {
}
