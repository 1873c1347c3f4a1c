/*
 * Adds the Bedrock-only structure settings to the vanilla editor, using the non-null remove-blocks
 * button as the one marker every other hook checks. The init hook seeds the held values from the
 * block entity once per screen instance, builds the widgets and applies the current mode. The
 * updateMode hook re-applies visibility whenever the mode changes. The render hooks relabel the
 * strict slot and draw headers above the row. The send hook pushes the held values to the server
 * as a separate payload. Widgets only write the held fields, so nothing leaves the client until
 * the screen sends.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockStructureBlockSettings;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.NativeStructureEditorControls;
import com.viaversion.viafabricplus.bedrock.screen.StructureBlockSettingsPayload;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.draberia.viabedrock.api.model.StructureBlockSettings;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the Bedrock structure editor settings that vanilla lacks (remove blocks, redstone save mode, waterlogging,
 * animation mode and animation time - see {@link NativeStructureEditorControls}). Everything is gated on a Bedrock
 * connection whose server accepts the settings payload: otherwise the extra widgets are never created and the editor
 * stays vanilla. Each control is shown only in the modes the native editor offers (see
 * {@link #viaFabricPlusBedrock$showFor}).
 */
@Mixin(StructureBlockEditScreen.class)
public abstract class MixinBedrockStructureBlockScreen extends Screen {

    /**
     * Absolute y of the row holding the remove, redstone, animation and time widgets; only x is
     * centred on the screen, so the row does not move with the screen height.
     */
    @Unique
    private static final int ROW_Y = 155;
    /**
     * Height shared by all four widgets in that row.
     */
    @Unique
    private static final int ROW_HEIGHT = 18;
    // Header labels above the widgets, just above ROW_Y.
    @Unique
    private static final int LABEL_Y = 145;
    /**
     * Opaque ARGB colour used for both headers drawn above the row.
     */
    @Unique
    private static final int LABEL_COLOR = 0xFFA0A0A0;

    /**
     * Source of the seeded settings, of the mode applied on init and of the position sent with the
     * payload.
     */
    @Shadow @Final private StructureBlockEntity structure;
    /**
     * The waterlog button copies this button's bounds, and showFor hides it while waterlog is
     * shown.
     */
    @Shadow private CycleButton<Boolean> strictButton;

    // Current (not yet saved) values, seeded from the block entity once on the first init.
    @Unique private boolean viaFabricPlusBedrock$loaded;
    /**
     * Changed only by the remove-blocks button callback and sent as is.
     */
    @Unique private boolean viaFabricPlusBedrock$removeBlocks;
    @Unique private int viaFabricPlusBedrock$redstoneSaveMode;
    /**
     * 0, 1 or 2, labelled as none, by layer and by block; the label switch maps any other value to
     * none.
     */
    @Unique private int viaFabricPlusBedrock$animationMode;
    /**
     * Set by the time box responder: a parsed value, or 0 when the box is empty.
     */
    @Unique private float viaFabricPlusBedrock$animationSeconds;
    @Unique private boolean viaFabricPlusBedrock$waterlog;

    // Only created on a Bedrock connection.
    @Unique private CycleButton<Boolean> viaFabricPlusBedrock$removeBlocksButton;
    /**
     * The redstone and animation buttons start at the same x, and the mode decides which one is
     * shown.
     */
    @Unique private CycleButton<Integer> viaFabricPlusBedrock$redstoneButton;
    @Unique private CycleButton<Boolean> viaFabricPlusBedrock$waterlogButton;
    @Unique private CycleButton<Integer> viaFabricPlusBedrock$animationButton;
    @Unique private EditBox viaFabricPlusBedrock$animationTime;

    /**
     * Required only so the mixin can extend Screen and reach addRenderableWidget and font; the
     * target screen's own constructor is the one that runs.
     */
    protected MixinBedrockStructureBlockScreen(final Component component) {
        super(component);
    }

    /**
     * Runs at the end of init so the vanilla widgets, strictButton among them, already exist with
     * their final positions.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void viaFabricPlusBedrock$addNativeSettings(final CallbackInfo ci) {
        // Non-null is what marks "this screen went through the Bedrock path", so start from a clean slate: the screen
        // is re-inited on every resize.
        viaFabricPlusBedrock$removeBlocksButton = null;
        // Only when the server can receive the extra settings.
        if (!BedrockInputPermissions.isBedrockConnection() || !ClientPlayNetworking.canSend(StructureBlockSettingsPayload.TYPE)) {
            // Returning here leaves the marker null, so showFor, both render hooks and the send
            // hook all fall back to vanilla behaviour.
            return;
        }
        // The flag is not reset on re-init, so after a resize the edited but unsent values stay
        // instead of being reloaded from the block entity.
        if (!viaFabricPlusBedrock$loaded) {
            // If the block entity does not implement IBedrockStructureBlockSettings, this cast
            // throws ClassCastException.
            final IBedrockStructureBlockSettings settings = (IBedrockStructureBlockSettings) structure;
            viaFabricPlusBedrock$removeBlocks = settings.viaFabricPlusBedrock$removeBlocks();
            viaFabricPlusBedrock$redstoneSaveMode = settings.viaFabricPlusBedrock$redstoneSaveMode();
            viaFabricPlusBedrock$animationMode = settings.viaFabricPlusBedrock$animationMode();
            viaFabricPlusBedrock$animationSeconds = settings.viaFabricPlusBedrock$animationSeconds();
            viaFabricPlusBedrock$waterlog = settings.viaFabricPlusBedrock$waterlog();
            viaFabricPlusBedrock$loaded = true;
        }

        // Left edge of the row: for a width of 480 it is 86. Remove takes 86 to 162, redstone 166
        // to 310, animation 166 to 266 and time 270 to 310, so redstone overlaps animation and
        // time, and the mode shows one group or the other.
        final int x = this.width / 2 - 154;
        // Only the value is displayed; the caption comes from the header drawn in
        // labelNativeSettings.
        viaFabricPlusBedrock$removeBlocksButton = addRenderableWidget(CycleButton.booleanBuilder(
                Component.translatable("structure_block.viafabricplus.remove"),
                Component.translatable("structure_block.viafabricplus.off"),
                viaFabricPlusBedrock$removeBlocks)
                .displayOnlyValue()
                .create(x, ROW_Y, 76, ROW_HEIGHT, Component.translatable("structure_block.viafabricplus.remove_blocks"),
                        (button, value) -> viaFabricPlusBedrock$removeBlocks = value));
        // 0 saves to memory, 1 to disk.
        viaFabricPlusBedrock$redstoneButton = addRenderableWidget(CycleButton.<Integer>builder(mode -> Component.translatable(
                        mode == 0 ? "structure_block.viafabricplus.save_to_memory"
                                : "structure_block.viafabricplus.save_to_disk"), viaFabricPlusBedrock$redstoneSaveMode)
                .withValues(0, 1)
                .displayOnlyValue()
                .create(x + 80, ROW_Y, 144, ROW_HEIGHT, Component.translatable("structure_block.viafabricplus.redstone_save_mode"),
                        (button, value) -> viaFabricPlusBedrock$redstoneSaveMode = value));
        // The waterlog value is kept in its own field; the vanilla strict value is left unchanged.
        viaFabricPlusBedrock$waterlogButton = addRenderableWidget(CycleButton.onOffBuilder(viaFabricPlusBedrock$waterlog)
                .displayOnlyValue()
                // Takes strict's slot; strict is hidden wherever waterlog is shown.
                .create(strictButton.getX(), strictButton.getY(), strictButton.getWidth(), strictButton.getHeight(),
                        Component.translatable("structure_block.viafabricplus.waterlog_blocks"), (button, value) -> viaFabricPlusBedrock$waterlog = value));
        // Cycles through 0, 1 and 2 in that order.
        viaFabricPlusBedrock$animationButton = addRenderableWidget(CycleButton.<Integer>builder(mode -> Component.translatable(switch (mode) {
                    case 1 -> "structure_block.viafabricplus.place_by_layer";
                    case 2 -> "structure_block.viafabricplus.place_by_block";
                    default -> "structure_block.viafabricplus.place_by_none";
                }), viaFabricPlusBedrock$animationMode)
                .withValues(0, 1, 2)
                .displayOnlyValue()
                .create(x + 80, ROW_Y, 100, ROW_HEIGHT, Component.translatable("structure_block.viafabricplus.animation_mode"),
                        (button, value) -> viaFabricPlusBedrock$animationMode = value));
        // Sits 4 px to the right of the animation button and ends level with the redstone button.
        final EditBox time = new EditBox(font, x + 184, ROW_Y, 40, ROW_HEIGHT, Component.translatable("structure_block.viafabricplus.animation_time"));
        // Caps the typed text at 8 characters before the responder parses it.
        time.setMaxLength(8);
        time.setValue(viaFabricPlusBedrock$secondsText());
        time.setHint(Component.translatable("structure_block.viafabricplus.animation_time_tip"));
        time.setTooltip(Tooltip.create(Component.translatable("structure_block.viafabricplus.animation_time")));
        // Runs on every text change; NativeStructureEditorControls.animationSeconds returns null
        // for text it does not accept.
        time.setResponder(text -> {
            final Float seconds = NativeStructureEditorControls.animationSeconds(text);
            if (seconds != null) {
                viaFabricPlusBedrock$animationSeconds = seconds;
            } else if (text.isEmpty()) {
                // Treating empty text as zero lets the user clear the box while typing without the
                // text being restored.
                viaFabricPlusBedrock$animationSeconds = 0.0F;
            } else {
                // Input that cannot be read as a number is reverted to the held value.
                time.setValue(viaFabricPlusBedrock$secondsText());
            }
        });
        // Kept in a field so showFor can toggle it along with the buttons.
        viaFabricPlusBedrock$animationTime = addRenderableWidget(time);

        // updateMode() ran before our widgets existed, so apply the current mode to them.
        viaFabricPlusBedrock$showFor(structure.getMode());
    }

    /** The held animation seconds as text, whole numbers without a fraction. */
    @Unique
    private String viaFabricPlusBedrock$secondsText() {
        // 2.0F gives "2" and 2.5F gives "2.5". NaN fails the equality, so Float.toString prints
        // it.
        return viaFabricPlusBedrock$animationSeconds == Math.rint(viaFabricPlusBedrock$animationSeconds)
                ? Integer.toString((int) viaFabricPlusBedrock$animationSeconds) : Float.toString(viaFabricPlusBedrock$animationSeconds);
    }

    /**
     * Runs after vanilla has set visibility for the new mode, so hiding strict here wins over
     * vanilla's choice.
     */
    @Inject(method = "updateMode", at = @At("TAIL"))
    private void viaFabricPlusBedrock$showNativeSettings(final StructureMode mode, final CallbackInfo ci) {
        // Mode changes never rebuild the widgets; only their visibility is switched.
        viaFabricPlusBedrock$showFor(mode);
    }

    @Unique
    private void viaFabricPlusBedrock$showFor(final StructureMode mode) {
        // The marker is null on a vanilla connection, and also when updateMode runs during init
        // before these widgets are built.
        if (viaFabricPlusBedrock$removeBlocksButton == null) {
            return;
        }
        // The set of extra controls the given mode offers.
        final Set<NativeStructureEditorControls> shown = NativeStructureEditorControls.shownIn(mode);
        viaFabricPlusBedrock$show(viaFabricPlusBedrock$removeBlocksButton, shown.contains(NativeStructureEditorControls.REMOVE_BLOCKS));
        viaFabricPlusBedrock$show(viaFabricPlusBedrock$redstoneButton, shown.contains(NativeStructureEditorControls.REDSTONE_SAVE_MODE));
        final boolean showWaterlog = shown.contains(NativeStructureEditorControls.WATERLOG_BLOCKS);
        viaFabricPlusBedrock$show(viaFabricPlusBedrock$waterlogButton, showWaterlog);
        // When waterlog is hidden, strict keeps whatever visibility vanilla gave it and is not
        // forced back on.
        if (showWaterlog) {
            // Same slot: only one may own it.
            viaFabricPlusBedrock$show(strictButton, false);
        }
        viaFabricPlusBedrock$show(viaFabricPlusBedrock$animationButton, shown.contains(NativeStructureEditorControls.ANIMATION_MODE));
        viaFabricPlusBedrock$show(viaFabricPlusBedrock$animationTime, shown.contains(NativeStructureEditorControls.ANIMATION_TIME));
    }

    /**
     * Applies the same flag to both fields, so every widget is either shown and usable or hidden
     * and inert.
     */
    @Unique
    private static void viaFabricPlusBedrock$show(final AbstractWidget widget, final boolean shown) {
        widget.visible = shown;
        // Keep a hidden widget inert too.
        widget.active = shown;
    }

    /**
     * Swaps the text that vanilla draws beside the strict slot for the waterlog caption while the
     * waterlog button holds that slot. The null check keeps the vanilla label on the vanilla path.
     */
    @ModifyExpressionValue(method = "extractRenderState", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/screens/inventory/StructureBlockEditScreen;STRICT_LABEL:Lnet/minecraft/network/chat/Component;"))
    private Component viaFabricPlusBedrock$labelWaterlog(final Component strictLabel) {
        return viaFabricPlusBedrock$waterlogButton != null && viaFabricPlusBedrock$waterlogButton.visible
                ? Component.translatable("structure_block.viafabricplus.waterlog_blocks") : strictLabel;
    }

    /**
     * Draws headers above the remove-blocks button and above whichever of the redstone-mode and animation-mode buttons
     * is shown.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void viaFabricPlusBedrock$labelNativeSettings(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta, final CallbackInfo ci) {
        // No headers are drawn on the vanilla path or in modes where the remove button is hidden.
        if (viaFabricPlusBedrock$removeBlocksButton == null || !viaFabricPlusBedrock$removeBlocksButton.visible) {
            return;
        }
        graphics.text(font, Component.translatable("structure_block.viafabricplus.remove_blocks"),
                viaFabricPlusBedrock$removeBlocksButton.getX() + 1, LABEL_Y, LABEL_COLOR);
        // Redstone and animation both start at x + 80, so the header x is the same either way and
        // only its text changes.
        final boolean showingSaveMode = viaFabricPlusBedrock$redstoneButton.visible;
        graphics.text(font, Component.translatable(showingSaveMode ? "structure_block.viafabricplus.redstone_save_mode"
                        : "structure_block.viafabricplus.animation_mode"),
                (showingSaveMode ? viaFabricPlusBedrock$redstoneButton : viaFabricPlusBedrock$animationButton).getX() + 1, LABEL_Y, LABEL_COLOR);
    }

    /**
     * Sent at HEAD, so the settings payload goes out before the vanilla update for every update
     * type, whatever sendToServer then returns.
     */
    @Inject(method = "sendToServer", at = @At("HEAD"))
    private void viaFabricPlusBedrock$sendNativeSettings(final StructureBlockEntity.UpdateType updateType, final CallbackInfoReturnable<Boolean> cir) {
        if (viaFabricPlusBedrock$removeBlocksButton == null) {
            return;
        }
        // Converted field by field into the ViaVersion BlockPosition that the payload carries.
        final BlockPos pos = structure.getBlockPos();
        ClientPlayNetworking.send(new StructureBlockSettingsPayload(new StructureBlockSettings(
                new BlockPosition(pos.getX(), pos.getY(), pos.getZ()), viaFabricPlusBedrock$removeBlocks,
                viaFabricPlusBedrock$redstoneSaveMode, viaFabricPlusBedrock$animationMode, viaFabricPlusBedrock$animationSeconds,
                viaFabricPlusBedrock$waterlog)));
    }
}
