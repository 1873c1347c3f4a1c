// Stand-in for the game's class net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

public class SoundEvents {

}
