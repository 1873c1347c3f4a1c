package net.draberia.viabedrock.protocol.model;

/**
 * An entity attribute with its current value and bounds.
 */
public record EntityAttribute(String name, float value, float minValue, float maxValue) {
}
