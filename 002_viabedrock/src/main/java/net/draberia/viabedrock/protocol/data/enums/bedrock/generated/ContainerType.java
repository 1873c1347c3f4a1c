package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock container window types.
 */
public enum ContainerType {

    NONE(-9),
    CONTAINER(0),
    CARTOGRAPHY(30),
    SMITHING_TABLE(33);

    private final int value;

    ContainerType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
