// Working replacement of the packet library's ClientboundPackets26_3: the Java client's play packets this project sends, with their ids.
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/**
 * Lists only some packets, each with a fixed id, unlike ViaVersion's packet enums, which list
 * every packet of the version and return the ordinal as the id.
 */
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
    DISCONNECT(0x20),
    ENTITY_EVENT(0x22),
    ENTITY_POSITION_SYNC(0x23),
    FORGET_LEVEL_CHUNK(0x25),
    GAME_RULE_VALUES(0x27),
    LEVEL_CHUNK_WITH_LIGHT(0x2D),
    LEVEL_EVENT(0x2E),
    LEVEL_PARTICLES(0x2F),
    MAP_ITEM_DATA(0x33),
    MOVE_VEHICLE(0x39),
    OPEN_SCREEN(0x3B),
    PLACE_GHOST_RECIPE(0x3F),
    PLAYER_COMBAT_KILL(0x44),
    PLAYER_INFO_REMOVE(0x45),
    PLAYER_INFO_UPDATE(0x46),
    PLAYER_POSITION(0x48),
    RECIPE_BOOK_ADD(0x4A),
    REMOVE_ENTITIES(0x4D),
    RESET_SCORE(0x4F),
    RESOURCE_PACK_PUSH(0x51),
    ROTATE_HEAD(0x53),
    SET_ACTION_BAR_TEXT(0x57),
    SET_CHUNK_CACHE_CENTER(0x5E),
    SET_DISPLAY_OBJECTIVE(0x62),
    SET_ENTITY_DATA(0x63),
    SET_ENTITY_LINK(0x64),
    SET_ENTITY_MOTION(0x65),
    SET_EQUIPMENT(0x66),
    SET_HELD_SLOT(0x69),
    SET_OBJECTIVE(0x6A),
    SET_PLAYER_TEAM(0x6D),
    SET_SCORE(0x6E),
    SET_SUBTITLE_TEXT(0x70),
    SET_TIME(0x71),
    SET_TITLE_TEXT(0x72),
    SET_TITLES_ANIMATION(0x73),
    SYSTEM_CHAT(0x79),
    UPDATE_ATTRIBUTES(0x83),
    UPDATE_RECIPES(0x85),
    TRACKED_WAYPOINT(0x8A),
    CLEAR_DIALOG(0x8B),
    SHOW_DIALOG(0x8C);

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
