// Working replacement of the packet library's ServerboundPackets26_3: the Java client's play packets this project handles, with their ids.
package com.viaversion.viaversion.protocols.v26_2to26_3.packet;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

/**
 * Only some packets, with fixed ids, unlike ViaVersion's enums, whose ids are ordinals.
 */
public enum ServerboundPackets26_3 implements ServerboundPacketType {
    CLIENT_INFORMATION(0x0E),
    CONTAINER_CLICK(0x12),
    CONTAINER_CLOSE(0x13),
    CUSTOM_PAYLOAD(0x16),
    MOVE_PLAYER_POS(0x1E),
    MOVE_PLAYER_POS_ROT(0x1F),
    MOVE_PLAYER_ROT(0x20),
    MOVE_PLAYER_STATUS_ONLY(0x21),
    PLACE_RECIPE(0x27),
    PLAYER_ACTION(0x29),
    PLAYER_INPUT(0x2B),
    RENAME_ITEM(0x30),
    SET_COMMAND_MINECART(0x37),
    SET_CREATIVE_MODE_SLOT(0x38),
    SET_GAME_RULE(0x39),
    SET_STRUCTURE_BLOCK(0x3B),
    USE_ITEM_ON(0x42),
    USE_ITEM(0x43),
    CUSTOM_CLICK_ACTION(0x44);

    private final int id;

    ServerboundPackets26_3(final int id) {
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
