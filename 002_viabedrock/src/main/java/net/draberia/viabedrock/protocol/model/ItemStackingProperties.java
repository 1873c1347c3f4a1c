package net.draberia.viabedrock.protocol.model;

/**
 * How items of one definition stack.
 */
public interface ItemStackingProperties {

    int maximumStackSize();

}
