/*
 * Intercepts client handling of player position, vehicle move, attribute and mob-effect packets
 * for the active connection. The position and vehicle handlers first make sure they run on the
 * game thread. They then ask BedrockPlayerCorrections whether a pending correction pairs with the
 * packet. While vanilla handling runs, listener flags tell the inner wrappers to skip the server
 * transform, and the flags are restored in finally. Unpaired packets on a Bedrock connection
 * instead tell BedrockPhysicalReplay to teleport or clear. Attribute and effect packets are
 * forwarded to the replay after vanilla handling.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.draberia.viabedrock.api.model.PlayerCorrection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class MixinPlayerCorrectionPacketListener {

    /**
     * True only while handleMovePlayer runs for a packet paired with a correction;
     * deferPlayerTransform then skips the vanilla transform.
     */
    @Unique private boolean viaFabricPlusBedrock$playerCorrection;
    /**
     * True while a paired correction marked as a teleport is handled; rotation is still applied
     * immediately.
     */
    @Unique private boolean viaFabricPlusBedrock$historicalTeleport;
    /**
     * True only while handleMoveVehicle runs for a paired packet; it suppresses both the vehicle
     * snap and the interpolation cancel.
     */
    @Unique private boolean viaFabricPlusBedrock$vehicleCorrection;

    @WrapMethod(method = "handleMovePlayer")
    private void queuePlayerCorrection(final ClientboundPlayerPositionPacket packet, final Operation<Void> original) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Done before touching the flags so they are only changed on the game thread; the vanilla
        // helper re-queues the packet and aborts this call otherwise.
        PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener) (Object) this, minecraft.packetProcessor());
        // Only the listener that is the current connection consumes a correction by packet id; any
        // other listener gets null and counts as unpaired.
        final PlayerCorrection correction = minecraft.getConnection() == (Object) this ? BedrockPlayerCorrections.consumePlayer(packet.id()) : null;
        // Earlier flag values are saved so that a nested call restores them instead of clearing
        // them.
        final boolean paired = correction != null, previous = viaFabricPlusBedrock$playerCorrection, previousTeleport = viaFabricPlusBedrock$historicalTeleport;
        viaFabricPlusBedrock$playerCorrection = paired;
        viaFabricPlusBedrock$historicalTeleport = paired && correction.teleport();
        // finally restores the flags even if vanilla handling throws.
        try {
            original.call(packet);
        } finally {
            viaFabricPlusBedrock$playerCorrection = previous;
            viaFabricPlusBedrock$historicalTeleport = previousTeleport;
        }
        // Unpaired position packets are treated as plain teleports by the replay
        if (!paired && minecraft.getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.teleport(packet.id());
        }
    }

    @WrapOperation(
            method = "handleMovePlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;setValuesFromPositionPacket(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;Lnet/minecraft/world/entity/Entity;Z)Z")
    )
    private boolean deferPlayerTransform(final PositionMoveRotation change, final Set<Relative> relatives, final Entity entity,
                                         final boolean setCamera, final Operation<Boolean> original) {
        if (viaFabricPlusBedrock$historicalTeleport) {
            // For a teleport correction only rotation is applied now, made absolute from the
            // entity's current transform and the relative set; for example a relative yaw of 10 on
            // an entity at 90 gives 100.
            final PositionMoveRotation absolute = PositionMoveRotation.calculateAbsolute(PositionMoveRotation.of(entity), change, relatives);
            entity.setYRot(absolute.yRot());
            entity.setXRot(absolute.xRot());
            // Setting the previous angles equal to the new ones stops the view from interpolating
            // between the old and new rotation.
            entity.yRotO = entity.getYRot();
            entity.xRotO = entity.getXRot();
        }
        // When paired, the original is not called and false is returned, so the position is left
        // to the queued correction.
        return !viaFabricPlusBedrock$playerCorrection && original.call(change, relatives, entity, setCamera);
    }

    /**
     * TAIL lets vanilla apply the attributes first, then the replay receives the packet.
     */
    @Inject(method = "handleUpdateAttributes", at = @At("TAIL"))
    private void placeLocalAttributesAtTheirServerTick(final ClientboundUpdateAttributesPacket packet, final CallbackInfo ci) {
        if (Minecraft.getInstance().getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.attributes(packet);
        }
    }

    @Inject(method = "handleUpdateMobEffect", at = @At("TAIL"))
    private void placeLocalEffectAtItsServerTick(final ClientboundUpdateMobEffectPacket packet, final CallbackInfo ci) {
        if (Minecraft.getInstance().getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            // Keyed by entity id; the effect is rebuilt from the packet's fields with no hidden
            // effect, blending is skipped when the packet asks for that, and it is force-added
            // with no source entity.
            BedrockPhysicalReplay.update(packet.getEntityId(), player -> {
                final MobEffectInstance effect = new MobEffectInstance(packet.getEffect(), packet.getEffectDurationTicks(), packet.getEffectAmplifier(),
                        packet.isEffectAmbient(), packet.isEffectVisible(), packet.effectShowsIcon(), null);
                if (!packet.shouldBlend()) effect.skipBlending();
                player.forceAddEffect(effect, null);
            });
        }
    }

    @Inject(method = "handleRemoveMobEffect", at = @At("TAIL"))
    private void placeLocalEffectRemovalAtItsServerTick(final ClientboundRemoveMobEffectPacket packet, final CallbackInfo ci) {
        if (Minecraft.getInstance().getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.update(packet.entityId(), player -> player.removeEffectNoUpdate(packet.effect()));
        }
    }

    @WrapMethod(method = "handleMoveVehicle")
    private void queueVehicleCorrection(final ClientboundMoveVehiclePacket packet, final Operation<Void> original) {
        final Minecraft minecraft = Minecraft.getInstance();
        PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener) (Object) this, minecraft.packetProcessor());
        // The && short-circuits, so consumeVehicle is only called, and can only consume a pairing,
        // for the current connection.
        final boolean paired = minecraft.getConnection() == (Object) this && BedrockPlayerCorrections.consumeVehicle(packet), previous = viaFabricPlusBedrock$vehicleCorrection;
        viaFabricPlusBedrock$vehicleCorrection = paired;
        try {
            original.call(packet);
        } finally {
            viaFabricPlusBedrock$vehicleCorrection = previous;
        }
        // An unpaired vehicle move on a Bedrock connection clears the replay instead of queuing
        // anything.
        if (!paired && minecraft.getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.clear();
        }
    }

    @WrapWithCondition(
            method = "handleMoveVehicle",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;absSnapTo(DDDFF)V")
    )
    private boolean deferVehicleTransform(final Entity actor, final double x, final double y, final double z,
                                          final float yaw, final float pitch) {
        // Returning false skips absSnapTo, so a paired vehicle keeps its current position.
        return !viaFabricPlusBedrock$vehicleCorrection;
    }

    @WrapWithCondition(method = "handleMoveVehicle", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/InterpolationHandler;cancel()V"))
    private boolean preserveVehicleInterpolation(final InterpolationHandler interpolation) {
        // Returning false skips cancel, so any running interpolation continues during a paired
        // correction.
        return !viaFabricPlusBedrock$vehicleCorrection;
    }
}
