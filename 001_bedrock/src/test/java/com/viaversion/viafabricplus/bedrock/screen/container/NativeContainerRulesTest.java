package com.viaversion.viafabricplus.bedrock.screen.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Lighting;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.renderer.entity.state.ArmorStandRenderState;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class NativeContainerRulesTest {

    /**
     * The loom shows the patterns that need no item and the offered ones, once each, by name;
     * with a pattern item in, a kept pattern it does not offer gives way to the first it does.
     */
    @Test
    void loomShowsPatternsByNameAndFollowsThePatternItem() {
        final List<String> offered = List.of("flower", "border");
        final List<String> shown = NativeLoomPatterns.shown(offered, List.of("stripe", "border"), Function.identity());
        assertEquals(List.of("border", "flower", "stripe"), shown);
        assertEquals("flower", NativeLoomPatterns.selected(shown, offered, true, "stripe"));
        assertEquals("stripe", NativeLoomPatterns.selected(shown, offered, false, "stripe"));
        assertEquals(5, NativeLoomPatterns.returnSlot(List.of(false, false), List.of(false, true), 0, 4));
    }

    /**
     * A held presentation is handed out once, for its own menu and sequence, and only before its
     * deadline 100 ticks after it was held.
     */
    @Test
    void heldPresentationIsHandedOutOnceBeforeItsDeadline() {
        final Object connection = new Object();
        final Object menu = new Object();
        final NativeContainerPending<Object, Object, String> pending = new NativeContainerPending<>(connection, menu, 3, 7, 40, "scene");
        assertFalse(pending.awaiting(connection, menu, 3, 7, 60, 10));
        assertEquals("scene", pending.contents(connection, menu, 3, 7, 139));
        assertNull(pending.contents(connection, menu, 3, 7, 139));

        assertNull(new NativeContainerPending<>(connection, menu, 3, 7, 40, "scene").contents(connection, menu, 3, 7, 140));
        final NativeContainerPending<Object, Object, String> other = new NativeContainerPending<>(connection, menu, 3, 7, 40, "scene");
        assertNull(other.contents(connection, menu, 3, 8, 50));
        assertFalse(other.current(connection, menu, 3, 7, 50));
    }

    /**
     * The workbench hides a menu for its limit after it first appears; a new menu starts again.
     */
    @Test
    void workbenchWaitRestartsForANewMenu() {
        final NativeWorkbenchWait<Object> wait = new NativeWorkbenchWait<>(5);
        final Object first = new Object();
        assertTrue(wait.hides(first, 100));
        assertFalse(wait.hides(first, 105));
        assertTrue(wait.hides(new Object(), 105));
    }

    /**
     * The smithing screen's armor-stand preview is lit flat, as the native screen lights it; any
     * other GUI entity keeps the game's lighting and the game's body type.
     */
    @Test
    void smithingPreviewIsLitFlat() {
        assertEquals(Lighting.Entry.ITEMS_FLAT, NativeEquipmentPreview.lighting(new NativeEquipmentPreview().renderState(), Lighting.Entry.ENTITY_IN_UI));
        final ArmorStandRenderState other = new ArmorStandRenderState();
        assertEquals(Lighting.Entry.ENTITY_IN_UI, NativeEquipmentPreview.lighting(other, Lighting.Entry.ENTITY_IN_UI));
        assertNull(NativeEquipmentPreview.bodyRenderType(other, Identifier.withDefaultNamespace("textures/entity/armorstand/wood.png")));
    }
}
