/*
 * Names the Bedrock auth input flags by bit index. The bits are sparse, from 29 to 64.
 * SneakCurrentRaw at 64 lies past the 64 bits of a single long.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bit indices of the Bedrock player auth input flags.
 */
public enum PlayerAuthInputData {

    StartSwimming(29),
    StopSwimming(30),
    StartCrawling(40),
    StopCrawling(41),
    JumpReleasedRaw(59),
    JumpPressedRaw(60),
    JumpCurrentRaw(61),
    SneakReleasedRaw(62),
    SneakPressedRaw(63),
    SneakCurrentRaw(64);

    private final int value;

    PlayerAuthInputData(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
