// Stand-in for the game's class net.minecraft.sounds.SoundEvents: the sound events the callers name.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent WEATHER_END_FLASH = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("weather.end_flash"));

    private SoundEvents() {
    }
}
