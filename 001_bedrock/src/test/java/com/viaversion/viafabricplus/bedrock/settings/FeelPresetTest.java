/*
 * Tests how FeelPreset cycles a list of choices, each pairing a boolean setting with its Bedrock
 * value. current gives null while the settings match no preset, and applyNext sets every setting
 * for the next preset in the order Bedrock, Java, Bedrock.
 */
package com.viaversion.viafabricplus.bedrock.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;
import com.viaversion.viafabricplus.bedrock.settings.base.FeelPreset;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class FeelPresetTest {

    /**
     * An in-memory BooleanSetting; write and read do nothing, so only the flag takes part.
     */
    private static final class Toggle implements BooleanSetting {
        private boolean active;

        Toggle(final boolean active) {
            this.active = active;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public void setActive(final boolean active) {
            this.active = active;
        }

        @Override
        public boolean defaultValue() {
            return false;
        }

        @Override
        public Component name() {
            return Component.empty();
        }

        @Override
        public void write(final JsonObject object) {
        }

        @Override
        public void read(final JsonObject object) {
        }
    }

    /**
     * A custom mix of feel settings switches to Bedrock, Bedrock to Java and Java back to
     * Bedrock; a setting whose Bedrock value is off is on under Java.
     */
    @Test
    void feelPresetCyclesFromCustomToBedrockToJava() {
        final Toggle sway = new Toggle(true);
        final Toggle bob = new Toggle(true);
        // sway's Bedrock value is on and bob's is off; with both on, the mix matches neither
        // preset, so current is null.
        final List<FeelPreset.Choice> choices = List.of(new FeelPreset.Choice(sway, true), new FeelPreset.Choice(bob, false));
        assertNull(FeelPreset.current(choices));

        // From a custom mix the next preset is BEDROCK: sway stays on and bob is turned off.
        FeelPreset.applyNext(choices);
        assertEquals(FeelPreset.BEDROCK, FeelPreset.current(choices));
        assertTrue(sway.isActive());
        assertFalse(bob.isActive());

        // Under JAVA bob, whose Bedrock value is off, becomes on.
        FeelPreset.applyNext(choices);
        assertEquals(FeelPreset.JAVA, FeelPreset.current(choices));
        assertTrue(bob.isActive());

        // JAVA wraps back to BEDROCK.
        FeelPreset.applyNext(choices);
        assertEquals(FeelPreset.BEDROCK, FeelPreset.current(choices));
    }
}
