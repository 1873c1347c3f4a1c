package net.draberia.viabedrock.protocol.packet;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Pieces of a Bedrock CRAFTING_DATA packet, as the recipe tests write them.
 */
final class RecipeData {

    private RecipeData() {
    }

    /** An output or input item: its network id and count, no block state, no user data. */
    static void writeInstance(final ByteBuf buffer, final int id, final int count) {
        BedrockTypes.VAR_INT.write(buffer, id);
        buffer.writeShortLE(count);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        BedrockTypes.VAR_INT.write(buffer, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 10);
        buffer.writeShortLE(0).writeIntLE(0).writeIntLE(0);
    }

    /** An ingredient named by its item identifier. */
    static void nameDescriptor(final ByteBuf buffer, final String name, final int amount) {
        buffer.writeByte(4);
        BedrockTypes.STRING.write(buffer, name);
        buffer.writeShortLE(0);
        BedrockTypes.VAR_INT.write(buffer, amount);
    }

    /** A recipe's end: no uuid, its tag, priority 0, always unlocked, its network id. */
    static void recipeTail(final ByteBuf buffer, final String tag, final int networkId) {
        buffer.writeZero(16);
        BedrockTypes.STRING.write(buffer, tag);
        BedrockTypes.VAR_INT.write(buffer, 0);
        buffer.writeByte(1); // always unlocked
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, networkId);
    }

    /** No potion mixes, container mixes or material reducers; the list is clean. */
    static void writeMixes(final ByteBuf buffer) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        buffer.writeBoolean(true);
    }
}
