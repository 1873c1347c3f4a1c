package net.draberia.viabedrock.protocol.packet;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;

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

    /** A CRAFTING_DATA packet whose one recipe makes four planks of one log at the crafting table, network id 7. */
    static ByteBuf planks(final int log, final int planks) {
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        BedrockTypes.VAR_INT.write(data, 0);
        BedrockTypes.STRING.write(data, "planks");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        data.writeByte(1).writeShortLE(log).writeShortLE(0);
        BedrockTypes.VAR_INT.write(data, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeInstance(data, planks, 4);
        recipeTail(data, "crafting_table", 7);
        writeMixes(data);
        return data;
    }

    /** No potion mixes, container mixes or material reducers; the list is clean. */
    static void writeMixes(final ByteBuf buffer) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        buffer.writeBoolean(true);
    }
}
