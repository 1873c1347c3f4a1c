// Stand-in for the game's client class AbstractCommandBlockEditScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public abstract class AbstractCommandBlockEditScreen extends Screen {
    protected EditBox commandEdit;
    protected EditBox previousEdit;
    protected Button doneButton;
    protected Button cancelButton;
    /**
     * Stays null: init never creates this toggle, unlike the game.
     */
    protected CycleButton<Boolean> outputButton;

    public AbstractCommandBlockEditScreen() {
        super(CommonComponents.EMPTY);
    }

    @Override
    protected void init() {
        this.doneButton = this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.onDone()).bounds(this.width / 2 - 4 - 150, this.height / 4 + 120 + 12, 150, 20).build());
        this.cancelButton = this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> this.onClose()).bounds(this.width / 2 + 4, this.height / 4 + 120 + 12, 150, 20).build());
        // Input only; unlike the game, nothing here draws the edit boxes.
        this.commandEdit = this.addWidget(new EditBox(this.font, this.width / 2 - 150, 50, 300, 20, Component.translatable("advMode.command")));
        this.commandEdit.setMaxLength(32500);
        this.previousEdit = this.addWidget(new EditBox(this.font, this.width / 2 - 150, 135, 276, 20, Component.translatable("advMode.previousOutput")));
        this.previousEdit.setMaxLength(32500);
        this.previousEdit.setEditable(false);
    }

    protected void onDone() {
        this.populateAndSendPacket();
        this.minecraft.gui.setScreen(null);
    }

    protected abstract void populateAndSendPacket();

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
