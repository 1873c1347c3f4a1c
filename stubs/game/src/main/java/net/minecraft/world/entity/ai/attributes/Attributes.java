// Stand-in for the game's class net.minecraft.world.entity.ai.attributes.Attributes.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Attributes {
    private static final MappedRegistry<Attribute> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("attribute")));
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42);
    public static final Holder<Attribute> SCALE = register("scale", 1.0);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", 4.5);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", 3.0);
    public static final Holder<Attribute> SNEAKING_SPEED = register("sneaking_speed", 0.3);

    private Attributes() {
    }

    /**
     * These are plain attributes with no value range, unlike the game's ranged ones, which clamp
     * to a minimum and maximum.
     */
    private static Holder<Attribute> register(final String name, final double defaultValue) {
        return REGISTRY.register(ResourceKey.create(REGISTRY.key(), Identifier.withDefaultNamespace(name)), new Attribute("attribute.name." + name, defaultValue));
    }
}
