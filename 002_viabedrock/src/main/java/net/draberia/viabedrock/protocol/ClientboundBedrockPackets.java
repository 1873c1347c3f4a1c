package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/**
 * The Bedrock packets a server sends, with their Bedrock packet ids.
 */
public enum ClientboundBedrockPackets implements ClientboundPacketType {

    MAP_ITEM_DATA(67),
    STRUCTURE_TEMPLATE_DATA_RESPONSE(133),
    POSITION_TRACKING_DB_SERVER_BROADCAST(153),
    TRIM_DATA(302),
    PRIMITIVE_SHAPES(328),
    DATA_STORE(330),
    DATA_DRIVEN_UI_SHOW_SCREEN(333),
    DATA_DRIVEN_UI_CLOSE_SCREEN(334),
    DATA_DRIVEN_UI_RELOAD(335),
    MATCHMAKING_STATE(346),
    SET_PASSENGER_OF_BLOCK(347);

    private final int id;

    ClientboundBedrockPackets(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name();
    }

}
