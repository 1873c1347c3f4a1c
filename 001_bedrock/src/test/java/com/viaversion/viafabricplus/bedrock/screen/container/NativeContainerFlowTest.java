package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class NativeContainerFlowTest {

    /**
     * A presentation waiting for its contents is held, shown once they arrive and only once; a
     * newer message drops a held one, and an older sequence is refused.
     */
    @Test
    void heldPresentationIsShownWhenItsContentsArrive() {
        final Object owner = new Object(), menu = new Object();
        final NativeContainerPresentationController<Object, Object, String> controller = new NativeContainerPresentationController<>();
        controller.begin(owner);
        assertTrue(controller.claim(owner, menu, 4, 4, 1));
        assertNull(controller.offer(owner, menu, 4, 1, true, 0, "chest"));
        assertTrue(controller.awaiting(owner, menu, 4, 5, 10));
        assertEquals("chest", controller.contents(owner, menu, 4, 6));
        assertNull(controller.contents(owner, menu, 4, 7));

        // Contents already in for this menu let its next presentation through at once.
        assertEquals("now", controller.offer(owner, menu, 4, 1, true, 7, "now"));
        final Object next = new Object();
        assertTrue(controller.claim(owner, next, 4, 4, 2));
        assertNull(controller.offer(owner, next, 4, 2, true, 8, "second"));
        assertTrue(controller.claim(owner, next, 4, 4, 3));
        assertFalse(controller.awaiting(owner, next, 4, 9, 10));
        assertFalse(controller.claim(owner, next, 4, 4, 2));
        assertFalse(controller.claim(owner, next, 4, 5, 9));
    }

    /**
     * A logical chest stays unreceived until the stacks for its own menu and sequence arrive;
     * stacks of another sequence or count change nothing.
     */
    @Test
    void logicalChestTakesOnlyItsOwnStacks() {
        final Object owner = new Object(), menu = new Object();
        final NativeLogicalContents<Object, Object> contents = new NativeLogicalContents<>(owner, menu, 7, 3, 2);
        final List<ItemStack> stacks = List.of(new ItemStack(Items.STONECUTTER, 5), ItemStack.EMPTY);
        contents.apply(owner, menu, new NativeContainerItemsPayload.Contents(7, 2), stacks);
        contents.apply(owner, menu, new NativeContainerItemsPayload.Contents(7, 3), List.of(ItemStack.EMPTY));
        assertFalse(contents.received());
        contents.apply(owner, menu, new NativeContainerItemsPayload.Contents(7, 3), stacks);
        assertTrue(contents.received());
        assertEquals(5, contents.slots().get(0).getItem().getCount());
        assertEquals(1, contents.slots().get(1).index);
    }

    /**
     * Help opens on a topic, follows the picked topic and closes once; its scene names the
     * player's keys where the text asks for them and leaves unknown keys as written.
     */
    @Test
    void helpShowsTheTopicWithThePlayersKeys() {
        final List<Integer> asked = new ArrayList<>();
        final NativeInventoryHelp help = new NativeInventoryHelp(topic -> {
            asked.add(topic);
            final JsonObject text = new JsonObject();
            text.addProperty("text", "Press :_input_key.inventory: or :_input_key.emote: for topic " + topic);
            final JsonArray children = new JsonArray();
            children.add(text);
            final JsonObject root = new JsonObject();
            root.add("children", children);
            final JsonObject scene = new JsonObject();
            scene.add("root", root);
            return scene;
        });
        help.open(5);
        help.select(7);
        final JsonObject scene = help.resolve();
        NativeInventoryHelpText.resolve(scene, name -> name.equals("_input_key.inventory") ? "E" : null);
        assertEquals("Press E or :_input_key.emote: for topic 7",
            scene.getAsJsonObject("root").getAsJsonArray("children").get(0).getAsJsonObject().get("text").getAsString());
        assertEquals(List.of(7), asked);
        final long revision = help.revision();
        assertTrue(help.close());
        assertFalse(help.close());
        assertFalse(help.active());
        assertTrue(help.revision() > revision);
    }
}
