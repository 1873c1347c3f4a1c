// Stand-in for the game's record net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, float range) {
    public static SoundEvent createVariableRangeEvent(final Identifier location) {
        // Fixed range 16; game's varies.
        return new SoundEvent(location, 16.0F);
    }
}
