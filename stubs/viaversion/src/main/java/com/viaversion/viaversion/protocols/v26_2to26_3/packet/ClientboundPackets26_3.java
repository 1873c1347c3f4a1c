// Working replacement of the packet library's ClientboundPackets26_3: the Java client's play packets this project sends, with their ids.
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

public enum ClientboundPackets26_3 implements ClientboundPacketType {
    ADD_ENTITY(0x01),
    BLOCK_CHANGED_ACK(0x04),
    BLOCK_ENTITY_DATA(0x06),
    BLOCK_EVENT(0x07),
    BLOCK_UPDATE(0x08),
    BOSS_EVENT(0x09),
    CLEAR_TITLES(0x0E),
    CONTAINER_CLOSE(0x11),
    CONTAINER_SET_CONTENT(0x12),
    CONTAINER_SET_DATA(0x13),
    CUSTOM_PAYLOAD(0x18),
    DISCONNECT(0x1C),
    ENTITY_EVENT(0x1E),
    ENTITY_POSITION_SYNC(0x1F),
    FORGET_LEVEL_CHUNK(0x21),
    LEVEL_CHUNK_WITH_LIGHT(0x27),
    LEVEL_EVENT(0x28),
    LEVEL_PARTICLES(0x29),
    MAP_ITEM_DATA(0x2C),
    MOVE_VEHICLE(0x32),
    OPEN_SCREEN(0x34),
    PLACE_GHOST_RECIPE(0x38),
    PLAYER_COMBAT_KILL(0x3D),
    PLAYER_POSITION(0x41),
    RECIPE_BOOK_ADD(0x43),
    REMOVE_ENTITIES(0x46),
    RESET_SCORE(0x48),
    RESOURCE_PACK_PUSH(0x4A),
    ROTATE_HEAD(0x4C),
    SET_ACTION_BAR_TEXT(0x50),
    SET_CHUNK_CACHE_CENTER(0x57),
    SET_DISPLAY_OBJECTIVE(0x5B),
    SET_ENTITY_DATA(0x5C),
    SET_ENTITY_LINK(0x5D),
    SET_ENTITY_MOTION(0x5E),
    SET_EQUIPMENT(0x5F),
    SET_HELD_SLOT(0x62),
    SET_OBJECTIVE(0x63),
    SET_SCORE(0x67),
    SET_SUBTITLE_TEXT(0x69),
    SET_TIME(0x6A),
    SET_TITLE_TEXT(0x6B),
    SET_TITLES_ANIMATION(0x6C),
    SYSTEM_CHAT(0x72),
    UPDATE_ATTRIBUTES(0x7C),
    UPDATE_RECIPES(0x7E),
    TRACKED_WAYPOINT(0x83),
    CLEAR_DIALOG(0x84),
    SHOW_DIALOG(0x85),
    GAME_RULE_VALUES(0x86);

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
