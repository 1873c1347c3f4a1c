/*
 * Names the Bedrock break actions by wire id, 0–2.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Bedrock player actions.
 */
public enum PlayerActionType {

    StartBreak(0),
    AbortBreak(1),
    StopBreak(2);

    private final int value;

    PlayerActionType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
