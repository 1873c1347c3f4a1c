package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockGuiActorAppearance;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockEntityRenderer;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the live player and live horse renderers of a scene: the local player, or the animal it
 * rides, turned towards the pointer; and its actor portraits: the Bedrock actor a node names by
 * runtime id, facing the viewer.
 */
final class NativeUiActorPortraits {
    private final Set<NativeUiScene.Node> portraits = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Each actor portrait's own clock and appearance, loaded when first drawn. */
    private final Map<NativeUiScene.Node, Actor> actors = new IdentityHashMap<>();

    /** Remembers which nodes of the tree are portraits. */
    void prepare(final NativeUiScene.Node root) {
        portraits.clear();
        collect(root);
        actors.keySet().retainAll(portraits);
    }

    private void collect(final NativeUiScene.Node node) {
        final String renderer = node.string("renderer", "");
        if (node.type().equals("custom") && (renderer.equals("live_player_renderer") || renderer.equals("live_horse_renderer")
            || renderer.equals("actor_portrait_renderer"))) {
            portraits.add(node);
        }
        for (final NativeUiScene.Node child : node.children()) collect(child);
    }

    void draw(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float mouseX, final float mouseY,
              final float partialTick, final float alpha) {
        if (!portraits.contains(box.node()) || alpha <= 0) return;
        if (box.node().string("renderer", "").equals("actor_portrait_renderer")) {
            try {
                actor(graphics, box, alpha);
            } catch (final RuntimeException exception) {
                portraits.remove(box.node());
                actors.remove(box.node());
            }
            return;
        }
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

    /** Draws the named actor once its snapshot arrived; one that fails to load or draw is left out of the scene. */
    private void actor(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float alpha) {
        final NativeActorMessage.Snapshot snapshot = box.node().has("actor") ? BedrockActorState.stateByRuntimeId(box.node().get("actor").getAsLong()) : null;
        final BedrockGuiActorRenderer renderer = BedrockEntityRenderer.guiActors();
        if (snapshot == null || renderer == null) return;
        final Actor actor = actors.computeIfAbsent(box.node(), node -> {
            try {
                return new Actor(new BedrockGuiActorContext(0.0F), BedrockGuiActorAppearance.load(BedrockGuiActorAppearance.resources(), snapshot.identifier()));
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        // At yaw 180 the model faces the viewer, as the game turns the entities it draws in a GUI.
        final PoseStack poses = new PoseStack();
        BedrockEntityRenderer.applyActorTransform(poses, 180.0F, 1.0F);
        final NativeUiLayout.Rect bounds = box.bounds();
        final int x0 = Math.round(bounds.x()), y0 = Math.round(bounds.y());
        final int x1 = Math.round(bounds.x() + bounds.width()), y1 = Math.round(bounds.y() + bounds.height());
        actor.context().run(() -> {
            try {
                final BedrockGuiActorAppearance.Frame frame = actor.appearance().sample(actor.context().seconds(), snapshot, snapshot.variant(), 0.0F, actor.context().yaw());
                // The model fills the box height, an actor about two blocks tall centred one block up.
                graphics.entity(renderer.extract(actor.appearance(), frame, poses.last().pose(), alpha), bounds.height() / 2.2f,
                    new Vector3f(0.0F, 1.0F, 0.0F), new Quaternionf().rotationZ((float) Math.PI), null, x0, y0, x1, y1);
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }

    void clear() {
        portraits.clear();
        actors.clear();
    }

    private record Actor(BedrockGuiActorContext context, BedrockGuiActorAppearance appearance) {
    }
}
