/*
 * Shows a confirm-style dialog for a Bedrock resource pack offer and turns the player's click into
 * the completion of a CompletableFuture. open() builds the screen from the offer's prompt kind and
 * remembers the screen shown before, so it can be restored. addButtons stacks one fixed-width
 * button per choice, in the prompt's order, and labels the download buttons with the matching
 * size. A click restores the earlier screen if this one is still on top, then completes the
 * future. Escape is swallowed, so the dialog is left only through one of its buttons.
 */
package com.viaversion.viafabricplus.bedrock.resourcepack;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;

import org.jspecify.annotations.Nullable;

public final class BedrockResourcePackPromptScreen extends ConfirmScreen {

    private static final int BUTTON_WIDTH = 260;

    private final BedrockResourcePackPrompt prompt;
    private final ResourcePackDownloadProvider.Offer offer;
    private final @Nullable Screen previous;
    private final CompletableFuture<ResourcePackDownloadProvider.Choice> choice;

    private BedrockResourcePackPromptScreen(final BedrockResourcePackPrompt prompt, final ResourcePackDownloadProvider.Offer offer, final @Nullable Screen previous, final CompletableFuture<ResourcePackDownloadProvider.Choice> choice) {
        // The base class's boolean callback does nothing because the outcome is reported through
        // the choice future instead.
        super(ignored -> {}, Component.translatable("bedrock_resource_packs.viafabricplus.title"), Component.translatable(prompt.messageKey()));
        this.prompt = prompt;
        this.offer = offer;
        this.previous = previous;
        this.choice = choice;
    }

    /**
     * Swaps screens, so it runs on the client thread; the provider in this package schedules it
     * through Minecraft.execute.
     */
    public static void open(final ResourcePackDownloadProvider.Offer offer, final CompletableFuture<ResourcePackDownloadProvider.Choice> choice) {
        final var minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new BedrockResourcePackPromptScreen(BedrockResourcePackPrompt.of(offer), offer, minecraft.gui.screen(), choice));
    }

    @Override
    protected void addButtons(final LinearLayout layout) {
        final var buttons = layout.addChild(LinearLayout.vertical().spacing(4));
        for (final ResourcePackDownloadProvider.Choice button : prompt.buttons()) {
            buttons.addChild(Button.builder(label(button), ignored -> choose(button)).width(BUTTON_WIDTH).build());
        }
    }

    private Component label(final ResourcePackDownloadProvider.Choice button) {
        return switch (button) {
            // DOWNLOAD_ALL shows the size of the whole offer, while DOWNLOAD_REQUIRED shows only
            // the size of the required packs.
            case DOWNLOAD_ALL -> Component.translatable("bedrock_resource_packs.viafabricplus.download_everything", BedrockResourcePackPrompt.formatSize(this.offer.size()));
            case DOWNLOAD_REQUIRED -> Component.translatable("bedrock_resource_packs.viafabricplus.download_required", BedrockResourcePackPrompt.formatSize(this.offer.requiredSize()));
            case DOWNLOAD_NONE -> Component.translatable("bedrock_resource_packs.viafabricplus.join");
            case LEAVE -> Component.translatable("bedrock_resource_packs.viafabricplus.leave");
        };
    }

    private void choose(final ResourcePackDownloadProvider.Choice button) {
        // The check avoids replacing a screen that was opened on top of this one in the meantime.
        // The future is completed in either case, so the waiting side still gets its answer.
        if (this.minecraft.gui.screen() == this) {
            this.minecraft.gui.setScreen(this.previous);
        }
        this.choice.complete(button);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Returning true for Escape consumes the key before ConfirmScreen handles it, so the
        // future can only be completed by a button.
        return event.isEscape() || super.keyPressed(event);
    }

}
