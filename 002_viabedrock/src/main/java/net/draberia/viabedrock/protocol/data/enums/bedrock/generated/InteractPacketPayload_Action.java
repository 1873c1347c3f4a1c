/*
 * Names the Bedrock interact actions by wire id. The ids are 3, 4 and 6, not the ordinals.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Actions of the Bedrock interact packet.
 */
public enum InteractPacketPayload_Action {

    StopRiding(3),
    Mouseover(4),
    OpenInventory(6);

    private final int value;

    InteractPacketPayload_Action(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
