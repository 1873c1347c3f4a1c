/*
 * Tests that unlocking a recipe in Bedrock flags it in the Java recipe book and shows a native
 * toast. The single test registers three item ids, confirms a UI program for the HUD inputs
 * channel and adds a client player. It then turns on two game rules and sends a stick recipe that
 * is unlocked by its ingredients. It drains what that produced before sending the unlock, so the
 * later reads see only the unlock's output.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.packet.RecipeData.nameDescriptor;
import static net.draberia.viabedrock.protocol.packet.RecipeData.writeInstance;
import static net.draberia.viabedrock.protocol.packet.RecipeData.writeMixes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class RecipeUnlockPacketsTest {

    private final TranslatorSession session = new TranslatorSession();

    @Test
    void anUnlockedRecipeIsFlaggedInTheJavaRecipeBookAndShownAsANativeToast() {
        // Stick is 301, the output id written into the recipe below; the second argument returns
        // null for every name.
        this.session.items(Map.of("minecraft:oak_planks", 300, "minecraft:stick", 301, "minecraft:crafting_table", 302), name -> null);
        // The toast is read from this channel at the end, so it is confirmed before any packet is
        // sent.
        this.session.confirmUi(List.of(NativeHudInputs.CHANNEL));
        this.session.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.session.user, 1L, 1L, 1, UUID.randomUUID()));

        // Sets recipesUnlock and showRecipeMessages to true, each written as name, editable flag,
        // type and value.
        final ByteBuf rules = packet(ClientboundBedrockPackets.GAME_RULES_CHANGED.getId());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(rules, 2);
        for (final String rule : List.of("recipesUnlock", "showRecipeMessages")) {
            BedrockTypes.STRING.write(rules, rule);
            rules.writeBoolean(true); // editable
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(rules, 1); // a boolean
            rules.writeBoolean(true);
        }
        assertFalse(this.session.user.transformClientbound(rules));

        // Crafting table: one oak plank gives four sticks, once unlocked.
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        // One recipe of type 0 named "sticks", with one ingredient named minecraft:oak_planks and
        // one output of four of item 301.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        BedrockTypes.VAR_INT.write(data, 0);
        BedrockTypes.STRING.write(data, "sticks");
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        nameDescriptor(data, "minecraft:oak_planks", 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeInstance(data, 301, 4);
        // Sixteen zero bytes stand for no uuid, followed by the crafting_table tag and priority 0.
        data.writeZero(16);
        BedrockTypes.STRING.write(data, "crafting_table");
        BedrockTypes.VAR_INT.write(data, 0);
        data.writeByte(0); // unlocked by its ingredients
        // Where recipeTail writes only the network id after the unlock byte, this recipe writes
        // two unsigned varints, 0 and 1.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 1);
        writeMixes(data);
        assertFalse(this.session.user.transformClientbound(data));
        // Drains every packet the crafting data produced, so the reads below see only the unlock's
        // output.
        while (this.session.channel.readInbound() != null) {
            // the recipes before the unlock
        }

        final ByteBuf unlocked = packet(ClientboundBedrockPackets.UNLOCKED_RECIPES.getId());
        unlocked.writeIntLE(2); // newly unlocked
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(unlocked, 1);
        // The unlock names the recipe by the same "sticks" id the crafting data gave it.
        BedrockTypes.STRING.write(unlocked, "sticks");
        assertFalse(this.session.user.transformClientbound(unlocked));

        final ByteBuf book = this.session.java(ClientboundPackets26_3.RECIPE_BOOK_ADD);
        // The Java recipe-book add carries one entry.
        assertEquals(1, Types.VAR_INT.readPrimitive(book));
        // getByte reads by absolute index without moving the reader; the toast flag is the
        // second-to-last byte written.
        assertEquals(1, book.getByte(book.writerIndex() - 2)); // the recipe's toast flag
        final NativeHudInputs toast = this.session.payload(NativeHudInputs.CHANNEL, NativeHudInputs.TYPE);
        assertEquals(NativeHudInputs.Kind.TOAST, toast.kind());
        final JsonObject inputs = JsonParser.parseString(toast.inputs()).getAsJsonObject();
        // The toast names the stick output, with phase IN.
        assertEquals(List.of("minecraft:stick", "IN"), List.of(inputs.get("item").getAsString(), inputs.get("phase").getAsString()));
    }
}
