/*
 * Reworks the camera's field-of-view pipeline for Bedrock connections and Bedrock camera state.
 * Ticking the main camera advances the Bedrock death counter. In calculateFov, Bedrock's death
 * field of view replaces Java's death/fluid adjustment while the default death camera is active,
 * and the final value is clamped and passed through BedrockCameraFov.project. tickFov receives a
 * Bedrock player modifier and loses its clamp, and Java's death zoom is disabled on Bedrock
 * connections.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraFov;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockPlayerFov;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinBedrockCameraFov {
    /**
     * The camera's stored field of view, handed to BedrockCameraFov.project together with the
     * computed value.
     */
    @Shadow private float fov;
    @Shadow private boolean isPanoramicMode;

    /* Advance the Bedrock death camera counter on each tick of the main camera. */
    @Inject(method = "tick", at = @At("HEAD"))
    private void advanceNativeDeathCounter(final CallbackInfo ci) {
        // Compared by identity, so other Camera instances tick without advancing the counter.
        if ((Object) this == Minecraft.getInstance().gameRenderer.mainCamera()) BedrockCameraPosition.tickDeath();
    }

    /* While Bedrock's default death camera is active, the main camera uses Bedrock's death field of view instead
     * of Java's death/fluid adjustment. */
    @WrapOperation(
            method = "calculateFov",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;modifyFovBasedOnDeathOrFluid(FF)F")
    )
    private float nativeDeathProjection(
            final Camera camera,
            final float partialTick,
            final float fov,
            final Operation<Float> original
    ) {
        // Both checks must hold, or Java's death/fluid adjustment runs. Either result still passes
        // through serverProjection when calculateFov returns.
        if (camera == Minecraft.getInstance().gameRenderer.mainCamera()
                && BedrockCameraPosition.defaultDeathActive()) {
            final Options options = Minecraft.getInstance().options;
            return BedrockCameraPosition.deathFieldOfView(
                    partialTick,
                    fov,
                    options.fovEffectScale().get().floatValue()
            );
        }
        return original.call(camera, partialTick, fov);
    }

    /* Bedrock connections skip Java's death zoom. */
    @WrapOperation(
            method = "modifyFovBasedOnDeathOrFluid",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;isDeadOrDying()Z"
            ),
            require = 1,
            allow = 1
    )
    private boolean skipJavaDeathZoom(final LivingEntity entity, final Operation<Boolean> original) {
        // On Bedrock connections isDeadOrDying is never called and false is returned, so Java's
        // zoom branch is skipped even for a dead player.
        return !BedrockInputPermissions.isBedrockConnection() && original.call(entity);
    }

    /* On Bedrock connections the player FOV modifier is built from Bedrock's speed, slowness, swimming, bow and
     * scope terms, then scaled by the FOV effect setting unless scoping. */
    @WrapOperation(
            method = "tickFov",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/AbstractClientPlayer;getFieldOfViewModifier(ZF)F"
            )
    )
    private float nativePlayerModifier(
            final AbstractClientPlayer player,
            final boolean firstPerson,
            final float effectScale,
            final Operation<Float> original
    ) {
        if (!BedrockInputPermissions.isBedrockConnection()) return original.call(player, firstPerson, effectScale);
        // A missing slowness effect is passed as amplifier -1.
        final MobEffectInstance slowness = player.getEffect(MobEffects.SLOWNESS);
        final ItemStack item = player.getUseItem();
        // A Bedrock identifier in the item's custom data takes precedence; only items without one
        // fall back to Java's bow item check.
        final String identifier = BedrockItemMetadata.get(item.get(DataComponents.CUSTOM_DATA)).identifier();
        final boolean bow =
                player.isUsingItem() && (identifier == null ? item.is(Items.BOW) : "minecraft:bow".equals(identifier));
        // Scoping also requires first person and an item in use.
        final boolean scoping = player.isUsingItem() && firstPerson && player.isScoping();
        // effectScale > 0 tells the Bedrock model whether FOV effects are on at all; the swim
        // multiplier comes from BedrockMovementEffects, keyed by entity id.
        final float modifier = BedrockPlayerFov.modifier(
                effectScale > 0.0f,
                player.getAbilities().flying,
                (float) player.getAttributeValue(Attributes.MOVEMENT_SPEED),
                player.getAbilities().getWalkingSpeed(),
                slowness == null ? -1 : slowness.getAmplifier(),
                BedrockMovementEffects.swimSpeedMultiplier(player.getId(), player.isSwimming()),
                bow,
                player.getTicksUsingItem(),
                scoping
        );
        // Example: effectScale 0.5 and modifier 1.2 give 1 + 0.5 * 0.2 = 1.1. With effectScale
        // 1.0, or while scoping, the modifier is returned unchanged.
        return !scoping && effectScale != 1.0f ? 1.0f + effectScale * (modifier - 1.0f) : modifier;
    }

    /* Bedrock connections keep the FOV modifier unclamped. */
    @WrapOperation(
            method = "tickFov",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(FFF)F")
    )
    private float retainNativeModifierHistory(
            final float value,
            final float minimum,
            final float maximum,
            final Operation<Float> original
    ) {
        // With no require/allow limit, every Mth.clamp(FFF) call in tickFov is wrapped, and on
        // Bedrock each one returns its input.
        return BedrockInputPermissions.isBedrockConnection()
                ? value
                : original.call(value, minimum, maximum);
    }

    /* For the main camera, clamp the FOV on Bedrock connections outside panoramic mode, then apply the Bedrock
     * camera projection. */
    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float serverProjection(final float normal) {
        // Other cameras keep Java's value and skip the Bedrock projection.
        if ((Object) this != Minecraft.getInstance().gameRenderer.mainCamera()) return normal;
        // Example: a computed 150 on a Bedrock connection becomes 130, and 2 becomes 5. Panoramic
        // mode and Java connections skip the clamp.
        final float local = BedrockInputPermissions.isBedrockConnection() && !isPanoramicMode
                ? Math.clamp(normal, 5.0f, 130.0f)
                : normal;
        // Runs for the main camera on Java connections too.
        return BedrockCameraFov.project(local, fov);
    }
}
