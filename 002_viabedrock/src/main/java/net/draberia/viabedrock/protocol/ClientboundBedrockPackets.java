package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/**
 * The Bedrock packets a server sends, with their Bedrock packet ids.
 */
public enum ClientboundBedrockPackets implements ClientboundPacketType {

    ADD_ACTOR(13),
    REMOVE_ACTOR(14),
    MOVE_ACTOR_ABSOLUTE(18),
    SET_ACTOR_DATA(39),
    SET_ACTOR_LINK(41),
    CONTAINER_OPEN(46),
    CONTAINER_CLOSE(47),
    INVENTORY_CONTENT(49),
    INVENTORY_SLOT(50),
    CRAFTING_DATA(52),
    MAP_ITEM_DATA(67),
    STRUCTURE_TEMPLATE_DATA_RESPONSE(133),
    CREATIVE_CONTENT(145),
    ITEM_STACK_RESPONSE(148),
    POSITION_TRACKING_DB_SERVER_BROADCAST(153),
    ITEM_REGISTRY(162),
    SYNC_ACTOR_PROPERTY(165),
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
