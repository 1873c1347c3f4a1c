package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock container window types.
 */
public enum ContainerType {

    NONE(-9),
    INVENTORY(-1),
    CONTAINER(0),
    WORKBENCH(1),
    STRUCTURE_EDITOR(14),
    CARTOGRAPHY(30),
    HUD(31),
    SMITHING_TABLE(33),
    CRAFTER(36);

    private final int value;

    ContainerType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
