/*
 * On a Bedrock connection, adds tick delay and execute-on-first-tick controls to the command
 * minecart edit screen and sends edits as a CommandMinecartEditPayload. At the first init,
 * showNativeSettings seeds track output, delay and first tick from the minecart's tracked entity
 * data. addNativeControls then builds the widgets and, on each later init, carries their current
 * values over. When those widgets exist, sendNativeEdit replaces the normal send, and
 * extractRenderState draws the delay label.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.CommandMinecartEditPayload;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.MinecartCommandBlockEditScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.draberia.viabedrock.api.model.CommandMinecartEdit;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.packet.CommandMinecartPackets;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecartCommandBlockEditScreen.class)
public abstract class MixinBedrockCommandMinecartScreen extends AbstractCommandBlockEditScreen {

    @Shadow
    @Final
    private MinecartCommandBlock minecart;

    /**
     * This makes the entity data seed the values only once per screen, so a later init keeps what
     * the user has typed.
     */
    @Unique
    private boolean viaFabricPlusBedrock$nativeSettingsShown;

    /**
     * This stays null when no tracked entity was found, and addNativeControls then adds nothing.
     */
    @Unique
    private String viaFabricPlusBedrock$initialDelay;

    @Unique
    private boolean viaFabricPlusBedrock$initialFirstTick;

    @Unique
    private EditBox viaFabricPlusBedrock$tickDelay;

    @Unique
    private CycleButton<Boolean> viaFabricPlusBedrock$firstTick;

    /**
     * Holds the last accepted delay text, which is put back when new input is rejected.
     */
    @Unique
    private String viaFabricPlusBedrock$validDelay = "0";

    @Inject(method = "init", at = @At("HEAD"))
    private void showNativeSettings(final CallbackInfo ci) {
        // The flag is set before the lookup, so a lookup that fails is not tried again on a later
        // init.
        if (viaFabricPlusBedrock$nativeSettingsShown || !BedrockInputPermissions.isBedrockConnection()) return;
        viaFabricPlusBedrock$nativeSettingsShown = true;

        final UserConnection connection = ViaFabricPlus.api().userConnection();
        final EntityTracker tracker = connection == null ? null : connection.get(EntityTracker.class);
        final Entity entity = tracker == null
                ? null
                : tracker.getEntityByJid(minecart.getId());
        if (entity == null) return;

        // Track output is written to the command block itself, so the screen's own track-output
        // control shows the Bedrock value.
        minecart.getCommandBlock().setTrackOutput(CommandMinecartPackets.trackOutput(entity.entityData()));
        viaFabricPlusBedrock$initialDelay = Integer.toString(CommandMinecartPackets.tickDelay(entity.entityData()));
        viaFabricPlusBedrock$initialFirstTick = CommandMinecartPackets.executeOnFirstTick(entity.entityData());
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void addNativeControls(final CallbackInfo ci) {
        if (viaFabricPlusBedrock$initialDelay == null || !BedrockInputPermissions.isBedrockConnection()) return;
        if (!ClientPlayNetworking.canSend(CommandMinecartEditPayload.TYPE)) return;

        // On the first init the widgets are still null and the seeded values are used; on a later
        // init the old widgets' values are kept because init builds new widgets.
        final String delay = viaFabricPlusBedrock$tickDelay == null ? viaFabricPlusBedrock$initialDelay : viaFabricPlusBedrock$tickDelay.getValue();
        final boolean firstTick = viaFabricPlusBedrock$firstTick == null ? viaFabricPlusBedrock$initialFirstTick : viaFabricPlusBedrock$firstTick.getValue();
        viaFabricPlusBedrock$tickDelay = addRenderableWidget(new EditBox(
                font,
                width / 2 - 150,
                195,
                100,
                20,
                Component.translatable("command_block.viafabricplus.tick_delay")
        ));
        viaFabricPlusBedrock$tickDelay.setMaxLength(10);
        // Set before setValue, because setValue fires the responder, which falls back to this
        // text.
        viaFabricPlusBedrock$validDelay = delay;
        // Accepts only empty text or a non-negative int; for example, typing "12a" puts "12" back.
        // Empty text is allowed so the box can be cleared and is sent as 0.
        viaFabricPlusBedrock$tickDelay.setResponder(value -> {
            if (value.isEmpty() || viaFabricPlusBedrock$validDelay(value)) {
                viaFabricPlusBedrock$validDelay = value;
            } else {
                viaFabricPlusBedrock$tickDelay.setValue(viaFabricPlusBedrock$validDelay);
            }
        });
        viaFabricPlusBedrock$tickDelay.setValue(delay);

        // The callback does nothing because the value is read from the button when the edit is
        // sent.
        viaFabricPlusBedrock$firstTick = addRenderableWidget(CycleButton.booleanBuilder(Component.translatable("options.on"), Component.translatable("options.off"), firstTick)
                .create(
                        width / 2 - 40,
                        195,
                        190,
                        20,
                        Component.translatable("command_block.viafabricplus.first_tick"),
                        (button, value) -> {
                        }
                ));

        // The delay box ends at 195 + 20 = 215, so the action buttons move to at least y 227
        // unless they are already lower.
        final int actionsY = Math.max(doneButton.getY(), viaFabricPlusBedrock$tickDelay.getBottom() + 12);
        doneButton.setY(actionsY);
        cancelButton.setY(actionsY);
    }

    @Unique
    private static boolean viaFabricPlusBedrock$validDelay(final String value) {
        try {
            // The "-" check rejects "-0", which would otherwise parse to 0. A value above
            // Integer.MAX_VALUE, such as "9999999999" (which fits the 10-character limit), throws
            // and is rejected.
            return !value.startsWith("-") && Integer.parseInt(value) >= 0;
        } catch (final NumberFormatException invalid) {
            return false;
        }
    }

    @Inject(method = "populateAndSendPacket", at = @At("HEAD"), cancellable = true)
    private void sendNativeEdit(final CallbackInfo ci) {
        // A null tickDelay means the controls were never added, so the normal send path runs.
        if (viaFabricPlusBedrock$tickDelay == null || !BedrockInputPermissions.isBedrockConnection()) return;

        final String delay = viaFabricPlusBedrock$tickDelay.getValue();
        ClientPlayNetworking.send(new CommandMinecartEditPayload(new CommandMinecartEdit(
                minecart.getId(),
                commandEdit.getValue(),
                minecart.getCommandBlock().isTrackOutput(),
                delay.isEmpty() ? 0 : Integer.parseInt(delay),
                viaFabricPlusBedrock$firstTick.getValue()
        )));
        // Cancelling stops the normal packet, so only one edit is sent.
        ci.cancel();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The label is drawn only when the controls exist; y 184 places it just above the delay
        // box at 195.
        if (viaFabricPlusBedrock$tickDelay == null) return;

        graphics.text(
                font,
                Component.translatable("command_block.viafabricplus.tick_delay"),
                width / 2 - 150,
                184,
                0xFFA0A0A0,
                false
        );
    }

}
