/*
 * Draws the position and days-played lines as stacked text boxes on semi-transparent black
 * backgrounds, scaled by the native UI render scale. draw needs a player and a ViaVersion user
 * connection holding GameRulesStorage, asks HudStatusLines for the current lines, filters them
 * through texts and positions them with layout. texts and layout are pure helpers, so they can be
 * called without a client.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenView;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.api.model.HudStatusLines;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;

/**
 * Draws Bedrock's position and days-played HUD lines in native UI coordinates.
 */
public final class BedrockStatusLines {

    /**
     * Gives a background alpha of round(255 * 0.6) = 153 in the top byte of a black colour.
     */
    static final float BACKGROUND_OPACITY = 0.60F;
    static final int PADDING_X = 6;
    static final int PADDING_Y = 2;

    private BedrockStatusLines() {
    }

    public static void draw(final GuiGraphicsExtractor graphics) {
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer player = client.player;
        // Only connections that implement IConnection can provide the ViaVersion user connection
        // needed below.
        if (player == null || client.getConnection() == null || !(client.getConnection().getConnection() instanceof final IConnection connection)) {
            return;
        }
        final UserConnection user = connection.viaFabricPlus$getUserConnection();
        if (user == null || !user.has(GameRulesStorage.class)) {
            return;
        }

        final HudStatusLines.Lines data = HudStatusLines.current(user, player.getX(), player.getY(), player.getZ());
        // When the death screen covers the HUD, the position line is dropped but days played is
        // kept.
        final List<String> texts = texts(data.position(), data.daysPlayed(), BedrockDeathScreenView.coversHud());
        if (texts.isEmpty()) {
            return;
        }

        final Font font = client.font;
        final List<Box> boxes = layout(texts.stream().map(font::width).toList(), font.lineHeight);
        final int background = Math.round(255.0F * BACKGROUND_OPACITY) << 24;
        final NativeUiViewport viewport = NativeUiViewport.current();
        // The matrix is popped in finally, so a failure while drawing still leaves the pose stack
        // balanced.
        graphics.pose().pushMatrix();
        try {
            // Scale boxes and text with the native UI render scale.
            graphics.pose().scale(viewport.renderScale(), viewport.renderScale());
            for (int i = 0; i < boxes.size(); i++) {
                final Box box = boxes.get(i);
                graphics.fill(box.left(), box.top(), box.right(), box.bottom(), background);
                // The text starts half the horizontal padding in from the left, and its top lands
                // PADDING_Y below the box top because each box is lineHeight + PADDING_Y tall.
                graphics.text(font, Component.literal(texts.get(i)), box.left() + PADDING_X / 2, box.bottom() - font.lineHeight, 0xFFFFFFFF, true);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Position always comes before days played, giving at most two lines in that order.
     */
    static List<String> texts(final Optional<String> position, final Optional<String> daysPlayed, final boolean deathRoute) {
        final List<String> texts = new ArrayList<>(2);
        if (!deathRoute) {
            position.ifPresent(texts::add);
        }
        daysPlayed.ifPresent(texts::add);
        return texts;
    }

    /**
     * Stacks boxes from y 0 with no gap: widths [50, 40] and line height 9 give (0, 0, 56, 11) and
     * (0, 11, 46, 22); the result is an unmodifiable copy.
     */
    static List<Box> layout(final List<Integer> textWidths, final int lineHeight) {
        final List<Box> boxes = new ArrayList<>(textWidths.size());
        int top = 0;
        for (final int width : textWidths) {
            final int bottom = top + lineHeight + PADDING_Y;
            boxes.add(new Box(0, top, width + PADDING_X, bottom));
            top = bottom;
        }
        return List.copyOf(boxes);
    }

    record Box(int left, int top, int right, int bottom) {
    }
}
