// Stand-in for the game's client class OptionsScreen (plain): the settings screen opened from the title and pause menus.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class OptionsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    private final Options options;

    public OptionsScreen(final @Nullable Screen lastScreen, final Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    protected void init() {
    }

    @Override
    public void removed() {
    }
}
