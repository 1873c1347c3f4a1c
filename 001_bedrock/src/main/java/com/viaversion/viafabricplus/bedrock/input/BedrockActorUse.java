/*
 * Once per client tick, tells the server which entity the crosshair rests on and where on it,
 * sending a payload only when the hovered entity id changes. register wires up the payload type,
 * the tick hook and two connection hooks that reset the last reported id to the none id. After
 * that reset, the first tick of a connection reports whatever is hovered. result is a separate
 * path: it takes an entity interaction outcome and returns PASS when an Interaction entity's
 * success should continue into an item use.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.HoveredActor;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

/**
 * Reports the entity under the crosshair on Bedrock connections and lets a successful
 * interaction-entity use fall through to an item use when the interact text is empty.
 */
public final class BedrockActorUse {

    /**
     * Id last sent to the server; starting at the none id means nothing is sent until an entity is
     * actually hovered.
     */
    private static int reported = HoveredActor.NONE.javaEntityId();

    private BedrockActorUse() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(HoveredActorPayload.TYPE, HoveredActorPayload.CODEC);
        ClientTickEvents.END_CLIENT_TICK.register(BedrockActorUse::reportHoveredActor);
        // Reset on both connect and disconnect so an id reported on one connection is never
        // treated as already sent on the next.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> reported = HoveredActor.NONE.javaEntityId());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reported = HoveredActor.NONE.javaEntityId());
    }

    public static void reportHoveredActor(final Minecraft client) {
        if (client.player == null || client.getConnection() == null
            || !BedrockInputPermissions.isBedrockConnection()
            || !ClientPlayNetworking.canSend(HoveredActorPayload.TYPE)) {
            return;
        }

        final HoveredActor hovered = client.hitResult instanceof EntityHitResult entityHit
            ? hovered(entityHit)
            : HoveredActor.NONE;
        // Only the id is compared, so moving the aim across the same entity sends nothing new;
        // e.g. hovering id 42 for many ticks sends a single payload.
        if (hovered.javaEntityId() != reported) {
            reported = hovered.javaEntityId();
            ClientPlayNetworking.send(new HoveredActorPayload(hovered));
        }
    }

    private static HoveredActor hovered(final EntityHitResult hit) {
        final Entity entity = hit.getEntity();
        // Ender dragon parts are measured from the parent dragon's position, while the id sent
        // remains the part's own id.
        final Entity anchor = entity instanceof EnderDragonPart part ? part.parentMob : entity;
        // Hit point relative to the anchor, e.g. a hit at (10.5, 65.2, 3) on an entity at (10, 64,
        // 3) gives (0.5, 1.2, 0), narrowed to floats.
        final Vec3 relative = hit.getLocation().subtract(anchor.getX(), anchor.getY(), anchor.getZ());
        return new HoveredActor(entity.getId(), (float) relative.x, (float) relative.y, (float) relative.z);
    }

    public static InteractionResult result(
        final Entity hit, final InteractionHand hand, final ItemStack stack, final InteractionResult result
    ) {
        // Only a successful result on an Interaction entity can become PASS; every other
        // combination is returned unchanged.
        return hit instanceof Interaction
            && result instanceof InteractionResult.Success
            && continuesToAirUse(hand, stack.isEmpty(), interactText())
            ? InteractionResult.PASS
            : result;
    }

    static boolean continuesToAirUse(
        final InteractionHand hand, final boolean emptyInteractionHand, final String hoveredInteractText
    ) {
        // Needs the main hand holding an item and a known interact text that is exactly empty; a
        // null text blocks the fallthrough.
        return hand == InteractionHand.MAIN_HAND && !emptyInteractionHand && hoveredInteractText != null && hoveredInteractText.isEmpty();
    }

    private static String interactText() {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return null;
        }
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        // Each link in the chain may be missing, and any missing one yields null rather than an
        // empty string.
        final EntityTracker entities = connection == null ? null : connection.get(EntityTracker.class);
        return entities == null || entities.getClientPlayer() == null ? null : entities.getClientPlayer().interactText();
    }

}
