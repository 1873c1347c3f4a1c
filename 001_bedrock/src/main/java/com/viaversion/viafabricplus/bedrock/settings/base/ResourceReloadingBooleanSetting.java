/*
 * Boolean setting persisted under its own key in a JSON object, starting at its default. read
 * assigns the field directly instead of calling setActive, so loading a stored value never
 * triggers a resource reload; only a change through setActive can.
 */
package com.viaversion.viafabricplus.bedrock.settings.base;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;
import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/// Boolean setting that reloads resources via [Minecraft#reloadResourcePacks()] when changed while a Bedrock pack source is active
public final class ResourceReloadingBooleanSetting implements BooleanSetting {
    private final String key;
    private final boolean defaultValue;
    private boolean value;

    public ResourceReloadingBooleanSetting(final String key, final boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public Component name() {
        return Component.translatable("bedrock_settings.viafabricplus." + this.key);
    }

    @Override
    public boolean isActive() {
        return this.value;
    }

    @Override
    public void setActive(final boolean active) {
        // Returns before any reload when the value is unchanged, so repeated sets cost nothing.
        if (this.value == active) return;
        this.value = active;

        final Minecraft minecraft = Minecraft.getInstance();
        // Before the client instance exists the new value is still kept, just without a reload.
        if (minecraft == null) return;
        // Only reload when a Bedrock pack source is active
        try {
            // An IOException from the source lookup is ignored; the value stays changed but no
            // reload happens.
            if (BedrockAcceptedResources.source(minecraft.getResourceManager()) != null) {
                minecraft.reloadResourcePacks();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean defaultValue() {
        return this.defaultValue;
    }

    @Override
    public void write(final JsonObject object) {
        object.addProperty(this.key, this.value);
    }

    @Override
    public void read(final JsonObject object) {
        final JsonElement stored = object.get(this.key);
        // Missing or non-boolean entries, such as the string "true", leave the current value as it
        // is.
        if (stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isBoolean()) {
            this.value = stored.getAsBoolean();
        }
    }
}
