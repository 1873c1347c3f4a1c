/*
 * Names the position tracking request action; the only constant, Query, has wire value 0.
 */
package net.draberia.viabedrock.protocol.data.enums.bedrock.generated;

/**
 * Actions of the position tracking client request.
 */
public enum PositionTrackingDBClientRequestPacketPayload_Action {

    Query(0);

    private final int value;

    PositionTrackingDBClientRequestPacketPayload_Action(final int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

}
