/*
 * Checks that Bedrock setting types registered in one SettingGroup behave as the settings screen
 * and the config file need them to. An action setting's label is computed on each read and its
 * action runs on press, and a particle distance clamps a value above its range. The distance and
 * two enum settings then take their values back from a JSON object, each one reading only its own
 * key.
 */
package com.viaversion.viafabricplus.bedrock.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.bedrock.settings.base.ActionSetting;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionPosition;
import com.viaversion.viafabricplus.bedrock.settings.base.NativeCookingControlStyle;
import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class BedrockSettingTypesTest {

    /**
     * An action button reads its label each time and runs its action when pressed; a particle
     * distance and the enum settings go through the group's JSON and back, clamped to range.
     */
    @Test
    void settingsRegisterPressAndPersist() {
        final SettingGroup group = new SettingGroup("bedrock");
        // Counts how often the action ran; the label supplier reads it, so the label can change
        // after registration.
        final AtomicInteger presses = new AtomicInteger();
        final ActionSetting action = group.register("feel_preset", new ActionSetting(Component.literal("Feel"),
            () -> Component.literal("pressed " + presses.get()), presses::incrementAndGet));
        final ParticleViewDistanceSetting particles = group.register("particle_view_distance", new ParticleViewDistanceSetting());
        final EnumSetting<NativeCookingControlStyle> cooking = group.registerEnum("native_cooking_controls", NativeCookingControlStyle.MOUSE_AND_KEYBOARD);
        final EnumSetting<CaptionPosition> captions = group.registerEnum("caption_position", CaptionPosition.TOP_RIGHT);

        action.press();
        // "pressed 1" is only possible if the supplier runs after the press, not once at
        // registration.
        assertEquals("pressed 1", action.label().getString());

        // 200 is above the allowed range, so the stored value becomes MAX.
        particles.setValue(200);
        assertEquals(ParticleViewDistanceSetting.MAX, particles.value());
        final JsonObject json = new JsonObject();
        // Fills the object with the group's current values; the three calls below overwrite those
        // keys, so each read must pick up the changed value rather than what was written.
        group.write(json);
        json.addProperty("particle_view_distance", 32);
        json.addProperty("native_cooking_controls", "TOUCH");
        json.addProperty("caption_position", "BOTTOM_LEFT");
        particles.read(json);
        cooking.read(json);
        captions.read(json);
        assertEquals(32, particles.value());
        // The TOUCH style's input mode is 2.
        assertEquals(2, cooking.value().inputMode());
        assertEquals(CaptionPosition.BOTTOM_LEFT, captions.value());
    }
}
