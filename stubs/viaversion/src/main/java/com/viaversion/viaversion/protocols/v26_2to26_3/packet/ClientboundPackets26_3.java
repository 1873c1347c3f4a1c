// Working replacement of the packet library's ClientboundPackets26_3: the Java client's play packets this project sends, with their ids.
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

public enum ClientboundPackets26_3 implements ClientboundPacketType {
    ADD_ENTITY(0x01),
    BLOCK_ENTITY_DATA(0x06),
    BLOCK_EVENT(0x07),
    BLOCK_UPDATE(0x08),
    BOSS_EVENT(0x09),
    CONTAINER_CLOSE(0x11),
    CONTAINER_SET_CONTENT(0x12),
    CUSTOM_PAYLOAD(0x18),
    DISCONNECT(0x1C),
    ENTITY_EVENT(0x1E),
    ENTITY_POSITION_SYNC(0x1F),
    MAP_ITEM_DATA(0x2C),
    MOVE_VEHICLE(0x32),
    OPEN_SCREEN(0x34),
    PLACE_GHOST_RECIPE(0x38),
    PLAYER_COMBAT_KILL(0x3D),
    PLAYER_POSITION(0x41),
    RECIPE_BOOK_ADD(0x43),
    REMOVE_ENTITIES(0x46),
    RESOURCE_PACK_PUSH(0x4A),
    ROTATE_HEAD(0x4C),
    SET_ENTITY_DATA(0x5C),
    SET_ENTITY_LINK(0x5D),
    SET_ENTITY_MOTION(0x5E),
    SET_EQUIPMENT(0x5F),
    SET_HELD_SLOT(0x62),
    UPDATE_ATTRIBUTES(0x7C),
    UPDATE_RECIPES(0x7E),
    TRACKED_WAYPOINT(0x83),
    CLEAR_DIALOG(0x84),
    SHOW_DIALOG(0x85);

    private final int id;

    ClientboundPackets26_3(final int id) {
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
