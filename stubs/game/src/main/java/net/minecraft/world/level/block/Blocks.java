// Stand-in for the game's class net.minecraft.world.level.block.Blocks: the blocks 001 names, registered by name.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block(properties("air").noCollision()));
    public static final Block CAVE_AIR = register("cave_air", new Block(properties("cave_air").noCollision()));
    public static final Block VOID_AIR = register("void_air", new Block(properties("void_air").noCollision()));
    public static final Block WATER = register("water", new Block(properties("water").noCollision()));
    public static final Block LAVA = register("lava", new Block(properties("lava").noCollision()));
    public static final Block LADDER = register("ladder", new Block(properties("ladder").noOcclusion()));
    public static final Block VINE = register("vine", new Block(properties("vine").noCollision()));
    public static final Block SCAFFOLDING = register("scaffolding", new Block(properties("scaffolding").noOcclusion()));
    public static final Block SOUL_SAND = register("soul_sand", new Block(properties("soul_sand")));
    public static final Block TWISTING_VINES = register("twisting_vines", new Block(properties("twisting_vines").noCollision()));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Block(properties("twisting_vines_plant").noCollision()));
    public static final Block WEEPING_VINES = register("weeping_vines", new Block(properties("weeping_vines").noCollision()));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Block(properties("weeping_vines_plant").noCollision()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(properties("moving_piston").noOcclusion()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(properties("water_cauldron").noOcclusion()));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new Block(properties("bubble_column").noCollision()));

    private Blocks() {
    }

    private static BlockBehaviour.Properties properties(final String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    private static Block register(final String name, final Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block);
    }
}
