/*
 * Names the Bedrock window types by wire id. NONE (-9) and INVENTORY (-1) are negative, and the
 * declaration order is not numeric: CARTOGRAPHY 30 comes before BLAST_FURNACE 27.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock container window types.
 */
public enum ContainerType {

    NONE(-9),
    INVENTORY(-1),
    CONTAINER(0),
    WORKBENCH(1),
    FURNACE(2),
    ANVIL(5),
    STRUCTURE_EDITOR(14),
    CARTOGRAPHY(30),
    BLAST_FURNACE(27),
    SMOKER(28),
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
