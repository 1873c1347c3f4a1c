package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

/**
 * The Bedrock packets a server sends, with their Bedrock packet ids.
 */
public enum ClientboundBedrockPackets implements ClientboundPacketType {

    PLAY_STATUS(2),
    RESOURCE_PACKS_INFO(6),
    RESOURCE_PACK_STACK(7),
    SET_TIME(10),
    START_GAME(11),
    ADD_ACTOR(13),
    REMOVE_ACTOR(14),
    MOVE_ACTOR_ABSOLUTE(18),
    UPDATE_BLOCK(21),
    MOB_EFFECT(28),
    SET_ACTOR_DATA(39),
    SET_ACTOR_MOTION(40),
    SET_ACTOR_LINK(41),
    RESPAWN(45),
    CONTAINER_OPEN(46),
    CONTAINER_CLOSE(47),
    PLAYER_HOTBAR(48),
    INVENTORY_CONTENT(49),
    INVENTORY_SLOT(50),
    CONTAINER_SET_DATA(51),
    CRAFTING_DATA(52),
    BLOCK_ACTOR_DATA(56),
    LEVEL_CHUNK(58),
    CHANGE_DIMENSION(61),
    SET_PLAYER_GAME_TYPE(62),
    PLAYER_LIST(63),
    MAP_ITEM_DATA(67),
    BOSS_EVENT(74),
    RESOURCE_PACK_DATA_INFO(82),
    RESOURCE_PACK_CHUNK_DATA(83),
    PLAY_SOUND(86),
    STOP_SOUND(87),
    PLAYER_SKIN(93),
    MODAL_FORM_REQUEST(100),
    SERVER_SETTINGS_RESPONSE(103),
    NETWORK_CHUNK_PUBLISHER_UPDATE(121),
    STRUCTURE_TEMPLATE_DATA_RESPONSE(133),
    CREATIVE_CONTENT(145),
    ITEM_STACK_RESPONSE(148),
    POSITION_TRACKING_DB_SERVER_BROADCAST(153),
    PLAYER_FOG(160),
    CORRECT_PLAYER_MOVE_PREDICTION(161),
    ITEM_REGISTRY(162),
    SYNC_ACTOR_PROPERTY(165),
    NPC_DIALOGUE(169),
    SUB_CHUNK(174),
    UPDATE_ABILITIES(187),
    DEATH_INFO(189),
    UPDATE_CLIENT_INPUT_LOCKS(196),
    CAMERA_INSTRUCTION(300),
    TRIM_DATA(302),
    MOVEMENT_EFFECT(318),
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
