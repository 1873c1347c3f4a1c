// Stand-in for the game's client class ConfirmScreen (plain).
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    protected Component yesButtonComponent;
    protected Component noButtonComponent;

    public ConfirmScreen(final BooleanConsumer callback, final Component title, final Component message) {
        this(callback, title, message, CommonComponents.GUI_YES, CommonComponents.GUI_NO);
    }

    public ConfirmScreen(final BooleanConsumer callback, final Component title, final Component message, final Component yes, final Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButtonComponent = yes;
        this.noButtonComponent = no;
    }

    @Override
    protected void init() {
        // Buttons are added but never arranged, and the message is never drawn, unlike the game.
        final LinearLayout layout = LinearLayout.horizontal().spacing(8);
        this.addButtons(layout);
        for (final AbstractWidget widget : layout.children()) this.addRenderableWidget(widget);
    }

    protected void addButtons(final LinearLayout layout) {
        layout.addChild(Button.builder(this.yesButtonComponent, button -> this.callback.accept(true)).build());
        layout.addChild(Button.builder(this.noButtonComponent, button -> this.callback.accept(false)).build());
    }

    public Component getMessage() {
        return this.message;
    }
}
