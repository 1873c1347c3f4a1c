// Stand-in for the game's class net.minecraft.world.effect.MobEffects: the effects 001 names, registered by name.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", 0x33EBFF);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", 0x8BAFE0);
    public static final Holder<MobEffect> HASTE = register("haste", 0xD9C043);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", 0x4A4217);
    public static final Holder<MobEffect> STRENGTH = register("strength", 0xFFC700);
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", 0xFDFF84);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", 0xCD5CAB);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", 0x9146F0);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", 0xFF9900);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", 0xC2FF66);
    public static final Holder<MobEffect> LEVITATION = register("levitation", 0xCEFFFF);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", 0xF3CFB9);
    public static final Holder<MobEffect> CONDUIT_POWER = register("conduit_power", 0x1DC2D1);
    public static final Holder<MobEffect> DARKNESS = register("darkness", 0x292721);

    private MobEffects() {
    }

    /**
     * Makes each effect from its colour alone, with no category and no attribute modifier, whereas
     * in the game SPEED, for one, carries a movement-speed modifier.
     */
    private static Holder<MobEffect> register(final String name, final int color) {
        return ((MappedRegistry<MobEffect>) BuiltInRegistries.MOB_EFFECT).register(
                ResourceKey.create(Registries.MOB_EFFECT, Identifier.withDefaultNamespace(name)), new MobEffect(color));
    }
}
