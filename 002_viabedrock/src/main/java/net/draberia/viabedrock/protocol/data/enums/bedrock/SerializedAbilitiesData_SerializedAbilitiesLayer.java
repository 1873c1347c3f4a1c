/*
 * Names the abilities layers by their wire values. These start at 1, so each value is its ordinal
 * plus one: Base is ordinal 0 but value 1.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

/**
 * Layers of the serialized Bedrock abilities.
 */
public enum SerializedAbilitiesData_SerializedAbilitiesLayer {

    Base(1),
    Spectator(2),
    Commands(3),
    Editor(4),
    LoadingScreen(5);

    private final int value;

    SerializedAbilitiesData_SerializedAbilitiesLayer(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
