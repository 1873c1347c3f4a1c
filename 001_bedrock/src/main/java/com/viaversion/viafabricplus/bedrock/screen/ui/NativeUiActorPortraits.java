package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the live player and live horse renderers of a scene: the local player, or the animal it
 * rides, turned towards the pointer.
 */
final class NativeUiActorPortraits {
    private final Set<NativeUiScene.Node> portraits = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Remembers which nodes of the tree are portraits. */
    void prepare(final NativeUiScene.Node root) {
        portraits.clear();
        collect(root);
    }

    private void collect(final NativeUiScene.Node node) {
        final String renderer = node.string("renderer", "");
        if (node.type().equals("custom") && (renderer.equals("live_player_renderer") || renderer.equals("live_horse_renderer"))) {
            portraits.add(node);
        }
        for (final NativeUiScene.Node child : node.children()) collect(child);
    }

    void draw(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float mouseX, final float mouseY,
              final float partialTick, final float alpha) {
        if (!portraits.contains(box.node()) || alpha <= 0) return;
        final var player = Minecraft.getInstance().player;
        if (player == null) return;
        final Entity vehicle = player.getVehicle();
        final LivingEntity actor = box.node().string("renderer", "").equals("live_horse_renderer")
            ? vehicle instanceof LivingEntity living ? living : null
            : player;
        if (actor == null) return;
        final NativeUiLayout.Rect bounds = box.bounds();
        final int x0 = Math.round(bounds.x()), y0 = Math.round(bounds.y());
        final int x1 = Math.round(bounds.x() + bounds.width()), y1 = Math.round(bounds.y() + bounds.height());
        // The model fills the box height: an actor about two blocks tall at scale height / 2.
        InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, x0, y0, x1, y1,
            Math.max(1, Math.round(bounds.height() / 2.2f)), 0.0625f, mouseX, mouseY, actor);
    }

    void clear() {
        portraits.clear();
    }
}
