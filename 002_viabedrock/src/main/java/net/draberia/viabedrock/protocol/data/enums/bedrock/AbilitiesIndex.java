/*
 * Names each Bedrock ability by its bit index. The indices have gaps, so ordinal() is not the bit:
 * Flying is ordinal 4 but bit 9.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock;

/**
 * Bit indices of the Bedrock player abilities.
 */
public enum AbilitiesIndex {

    Build(0),
    Mine(1),
    OperatorCommands(6),
    Invulnerable(8),
    Flying(9),
    MayFly(10),
    Instabuild(11),
    FlySpeed(13),
    WalkSpeed(14),
    NoClip(17),
    VerticalFlySpeed(19);

    private final int value;

    AbilitiesIndex(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
