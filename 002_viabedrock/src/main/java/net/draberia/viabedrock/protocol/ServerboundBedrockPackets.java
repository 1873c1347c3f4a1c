/*
 * Lists the Bedrock packets the translation sends to the server, each with the Bedrock packet id
 * that getId returns to ViaVersion's packet registry.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

/**
 * The Bedrock packets the client sends to a server, with their Bedrock packet ids.
 */
public enum ServerboundBedrockPackets implements ServerboundPacketType {

    RESOURCE_PACK_CLIENT_RESPONSE(8),
    INVENTORY_TRANSACTION(30),
    INTERACT(33),
    PLAYER_ACTION(36),
    CONTAINER_CLOSE(47),
    REQUEST_CHUNK_RADIUS(69),
    COMMAND_REQUEST(77),
    COMMAND_BLOCK_UPDATE(78),
    RESOURCE_PACK_CHUNK_REQUEST(84),
    STRUCTURE_BLOCK_UPDATE(90),
    PLAYER_SKIN(93),
    NPC_REQUEST(98),
    MODAL_FORM_RESPONSE(101),
    SERVER_SETTINGS_REQUEST(102),
    MAP_CREATE_LOCKED_COPY(131),
    STRUCTURE_TEMPLATE_DATA_REQUEST(132),
    PLAYER_AUTH_INPUT(144),
    ITEM_STACK_REQUEST(147),
    POSITION_TRACKING_DB_CLIENT_REQUEST(154),
    SUB_CHUNK_REQUEST(175),
    DATA_STORE(332),
    DATA_DRIVEN_SCREEN_CLOSED(343),
    MATCHMAKING_CANCEL(353);

    /**
     * The largest id here, 353, is below 1024, so it fits the 10-bit packet id field that
     * PacketCodec masks.
     */
    private final int id;

    ServerboundBedrockPackets(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        // The enum constant's name, such as "PLAYER_AUTH_INPUT".
        return this.name();
    }

}
