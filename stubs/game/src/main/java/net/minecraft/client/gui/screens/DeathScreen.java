// Stand-in for the game's client class DeathScreen (plain).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class DeathScreen extends Screen {
    private int delayTicker;
    private final Component causeOfDeath;
    private final boolean hardcore;
    private final LocalPlayer player;
    private final List<Button> exitButtons = new ArrayList<>();

    public DeathScreen(final @Nullable Component causeOfDeath, final boolean hardcore, final LocalPlayer player) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
        this.player = player;
    }

    @Override
    protected void init() {
        this.delayTicker = 0;
        this.exitButtons.clear();
        this.exitButtons.add(this.addRenderableWidget(Button.builder(Component.translatable(this.hardcore ? "deathScreen.spectate" : "deathScreen.respawn"), button -> this.player.respawn()).bounds(this.width / 2 - 100, this.height / 4 + 72, 200, 20).build()));
        this.exitButtons.add(this.addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"), button -> this.handleExitToTitleScreen()).bounds(this.width / 2 - 100, this.height / 4 + 96, 200, 20).build()));
        this.setButtonsActive(false);
    }

    private void handleExitToTitleScreen() {
        // Only closes the screen; unlike the game, it neither disconnects nor asks for
        // confirmation first.
        this.minecraft.gui.setScreen(null);
    }

    private void setButtonsActive(final boolean active) {
        for (final Button button : this.exitButtons) button.active = active;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        if (++this.delayTicker == 20) this.setButtonsActive(true);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Never calls visitText, so title, cause and score are not drawn, unlike the game.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.fillGradient(0, 0, this.width, this.height, 0x60500000, 0xA0803030);
    }

    private void visitText(final ActiveTextCollector output) {
        output.accept(TextAlignment.CENTER, this.width / 2, 30, this.title);
        if (this.causeOfDeath != null) output.accept(TextAlignment.CENTER, this.width / 2, 85, this.causeOfDeath);
        output.accept(TextAlignment.CENTER, this.width / 2, 100, Component.translatable("deathScreen.score.value", this.player.getScore()));
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Passes straight to the superclass; clicks on the cause-of-death text do nothing, unlike
        // the game.
        return super.mouseClicked(event, doubleClick);
    }
}
