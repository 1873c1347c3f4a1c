// Stand-in for the game's class net.minecraft.sounds.SoundEvents: the sound events the callers name.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    /**
     * These events are built but never registered, unlike the game's, which go into the sound
     * event registry.
     */
    public static final SoundEvent BUNDLE_INSERT = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("item.bundle.insert"));
    public static final SoundEvent BUNDLE_INSERT_FAIL = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("item.bundle.insert_fail"));
    public static final SoundEvent BUNDLE_REMOVE_ONE = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("item.bundle.remove_one"));
    public static final SoundEvent WEATHER_END_FLASH = SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("weather.end_flash"));

    private SoundEvents() {
    }
}
