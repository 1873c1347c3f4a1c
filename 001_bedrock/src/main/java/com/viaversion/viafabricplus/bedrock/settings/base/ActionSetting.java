package com.viaversion.viafabricplus.bedrock.settings.base;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.Setting;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * A button in the settings: a name, a label read each time it is shown, and an action run when
 * it is pressed. It holds no value, so it writes and reads nothing.
 */
public final class ActionSetting implements Setting {
    private final Component name;
    private final Supplier<Component> label;
    private final Runnable action;

    public ActionSetting(final Component name, final Supplier<Component> label, final Runnable action) {
        this.name = name;
        this.label = label;
        this.action = action;
    }

    @Override
    public Component name() {
        return this.name;
    }

    public Component label() {
        return this.label.get();
    }

    public void press() {
        this.action.run();
    }

    @Override
    public void write(final JsonObject object) {
    }

    @Override
    public void read(final JsonObject object) {
    }
}
