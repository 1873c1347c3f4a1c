/*
 * Drives a translator session through a Bedrock furnace and checks the cooking messages it sends
 * to the client and the Bedrock packets it sends back to the server. Before each test, the setup
 * registers four item mappings and confirms the client's four cooking channels. It then sends
 * crafting data with one furnace-tagged and one smoker-tagged recipe, puts three raw iron in
 * inventory slot 0 and opens container 5 as a furnace. Each test starts by reading the cooking
 * message that this open produced, and later payloads must carry the same sequence numbers.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingProgress;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static net.draberia.viabedrock.protocol.TranslatorSession.serverbound;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CookingPacketsTest {

    /**
     * Bedrock numeric ids for the item names the recipes use; the same map feeds the session's
     * item registry and the helper that writes the recipes.
     */
    private static final Map<String, Integer> ITEMS = Map.of("minecraft:raw_iron", 300, "minecraft:iron_ingot", 301, "minecraft:beef", 302,
        "minecraft:cooked_beef", 303);

    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;

    @BeforeEach
    void openFurnace() {
        this.session.items(ITEMS, name -> null);

        // The client listens for the cooking messages and confirmed the UI it built from the packs.
        this.session.confirmUi(List.of(NativeCookingMessage.CHANNEL, NativeCookingProgress.CHANNEL,
            NativeCookingActionResult.CHANNEL, NativeCookingQueryResult.CHANNEL));

        // A furnace recipe and a smoker recipe.
        final ByteBuf data = packet(ClientboundBedrockPackets.CRAFTING_DATA.getId());
        // Recipe count, which must match the two furnaceRecipe calls that follow.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 2);
        furnaceRecipe(data, "minecraft:raw_iron", "minecraft:iron_ingot", "furnace");
        furnaceRecipe(data, "minecraft:beef", "minecraft:cooked_beef", "smoker");
        // After the recipes, three counts are written as zero and a trailing boolean is written as
        // true, so the packet ends with nothing else to parse.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        data.writeBoolean(true);
        assertFalse(this.user.transformClientbound(data));
        // Three raw iron with net id 9. The placement test expects id 9 to be echoed in its
        // request and the stack to drop from 3 to 2.
        final BedrockItem rawIron = new BedrockItem(ITEMS.get("minecraft:raw_iron"), (short) 0, (byte) 3);
        rawIron.setNetId(9);
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(0, rawIron);

        final ByteBuf open = packet(ClientboundBedrockPackets.CONTAINER_OPEN.getId());
        // Container id 5 becomes both the context and the menu id of the cooking message, and
        // every serverbound cooking payload below addresses it.
        open.writeByte(5).writeByte(2); // a furnace
        BedrockTypes.BLOCK_POSITION.write(open, new BlockPosition(0, 0, 0));
        BedrockTypes.VAR_LONG.write(open, -1L);
        assertFalse(this.user.transformClientbound(open));
    }

    @Test
    void anOpenedFurnaceShowsItsBookAndItsProgress() {
        final NativeCookingMessage message = this.session.payload(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE);
        // Family FURNACE comes from the container type byte written in the setup, not from the
        // recipe tags.
        assertEquals(List.of(5, 5, CookingUi.Family.FURNACE), List.of(message.context(), message.menuId(), message.view().family()));
        // Only the furnace's own recipe, which the raw iron in the inventory can make.
        assertEquals(1, message.view().book().catalog().size());
        assertEquals(0, message.view().book().catalog().getFirst().evaluation());
        // The recipe item is the Java registry entry for the ingot, so the Bedrock output id 301
        // has been mapped back through its name.
        assertEquals(BedrockProtocol.MAPPINGS.getJavaItems().get("minecraft:iron_ingot"), message.recipeItems().get(0).identifier());

        final ByteBuf data = packet(ClientboundBedrockPackets.CONTAINER_SET_DATA.getId());
        data.writeByte(5);
        BedrockTypes.VAR_INT.write(data, 0); // ticks cooked
        BedrockTypes.VAR_INT.write(data, 50);
        assertFalse(this.user.transformClientbound(data));
        final NativeCookingProgress progress = this.session.payload(NativeCookingProgress.CHANNEL, NativeCookingProgress.TYPE);
        // The progress update reuses the open message's sequence pair, which ties it to the view
        // the client already built.
        assertEquals(List.of(message.sequence(), message.updateSequence()), List.of(progress.sequence(), progress.updateSequence()));
        assertEquals(new CookingUi.Progress(0, 0, 50, 200), progress.progress());
    }

    @Test
    void aRecipePressPutsTheInputIntoTheFurnace() {
        final NativeCookingMessage message = this.session.payload(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE);
        // The action names menu 5 and the current sequence pair; a stale pair would not match the
        // open view.
        this.user.transformServerbound(serverbound(NativeCookingAction.CHANNEL, NativeCookingAction.TYPE, new NativeCookingAction(5,
            message.sequence(), message.updateSequence(), 1L, 0, NativeCookingAction.Mode.PRIMARY, 1, 0)));

        // The outbound queue holds the Bedrock request the action was translated into, read field
        // by field below.
        final ByteBuf request = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        // The request id is read and discarded because only the action's contents are checked.
        BedrockTypes.VAR_INT.read(request);
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(request));
        assertEquals(1, request.readByte()); // place
        assertEquals(1, request.readByte());
        assertEquals(28, request.readByte()); // from the hotbar
        request.skipBytes(2);
        // Net id 9 is the one given to the raw iron in the setup, so the server can find the stack
        // it refers to.
        assertEquals(9, BedrockTypes.VAR_INT.read(request));
        assertEquals(25, request.readByte()); // into the furnace ingredient
        // The tracked stack drops from 3 to 2 as soon as the request is sent, before any server
        // reply arrives.
        assertEquals(2, this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).amount());
        assertTrue(this.session.payload(NativeCookingActionResult.CHANNEL, NativeCookingActionResult.TYPE).accepted());
    }

    @Test
    void aSearchShowsTheRecipesWhoseItemsItNames() {
        final NativeCookingMessage message = this.session.payload(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE);
        // "raw" names the input only, which the recipe's input descriptor expands to.
        for (final String text : List.of("raw", "gold")) {
            this.user.transformServerbound(serverbound(NativeCookingQuery.CHANNEL, NativeCookingQuery.TYPE,
                new NativeCookingQuery(5, message.sequence(), message.updateSequence(), 2L, text)));
            assertTrue(this.session.payload(NativeCookingQueryResult.CHANNEL, NativeCookingQueryResult.TYPE).accepted());
            final CookingUi.Book book = this.session.payload(NativeCookingMessage.CHANNEL, NativeCookingMessage.TYPE).view().book();
            assertEquals(text, book.searchText());
            // "raw" leaves only recipe index 0, the raw iron one, visible; "gold" matches no item,
            // so the list is empty.
            assertEquals(text.equals("raw") ? List.of(0) : List.of(), book.visibleRecipes());
        }
    }

    /**
     * Writes one cooking recipe entry from item names, looked up through ITEMS. The tag decides
     * which block's book lists it, so the smoker-tagged beef recipe is absent from the furnace
     * view.
     */
    private static void furnaceRecipe(final ByteBuf buffer, final String input, final String output, final String tag) {
        BedrockTypes.VAR_INT.write(buffer, 2);
        BedrockTypes.VAR_INT.write(buffer, ITEMS.get(input));
        BedrockTypes.VAR_INT.write(buffer, ITEMS.get(output));
        buffer.writeShortLE(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 0);
        BedrockTypes.VAR_INT.write(buffer, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, 10);
        buffer.writeShortLE(0).writeIntLE(0).writeIntLE(0);
        BedrockTypes.STRING.write(buffer, tag);
    }

}
