// Stand-in for the game's class net.minecraft.world.level.block.Blocks: the game's blocks with their states, registered by name in the order of their state ids (the Java block states of the translator's mapping data); those 001 names keep their behaviour.
package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public final class Blocks {
    private static final Set<String> NO_COLLISION = Set.of("air", "cave_air", "void_air", "water", "lava", "vine", "twisting_vines",
        "twisting_vines_plant", "weeping_vines", "weeping_vines_plant", "bubble_column");
    private static final Set<String> NO_OCCLUSION = Set.of("ladder", "scaffolding", "moving_piston", "water_cauldron");
    /** Each block's properties and their values, in the order its states count through them. */
    private static final Map<String, Map<String, List<String>>> PROPERTIES = new LinkedHashMap<>();

    static {
        for (final JsonElement element : BuiltInRegistries.GAME_DATA.getAsJsonArray("java_block_states")) {
            final String state = element.getAsString();
            final int open = state.indexOf('[');
            final Map<String, List<String>> properties = PROPERTIES.computeIfAbsent(Identifier.parse(open < 0 ? state : state.substring(0, open)).getPath(),
                name -> new LinkedHashMap<>());
            for (final String property : open < 0 ? new String[0] : state.substring(open + 1, state.length() - 1).split(",")) {
                final List<String> values = properties.computeIfAbsent(property.substring(0, property.indexOf('=')), name -> new ArrayList<>());
                final String value = property.substring(property.indexOf('=') + 1);
                if (!values.contains(value)) values.add(value);
            }
        }
        for (final String name : PROPERTIES.keySet()) {
            final BlockBehaviour.Properties properties = properties(name);
            // Apart from these two settings, every block gets default properties and no behaviour
            // of its own, unlike the game's per-block classes.
            if (NO_COLLISION.contains(name)) properties.noCollision();
            if (NO_OCCLUSION.contains(name)) properties.noOcclusion();
            Registry.register(BuiltInRegistries.BLOCK, properties.id(), new GameBlock(properties));
        }
    }

    public static final Block AIR = get("air");
    public static final Block CAVE_AIR = get("cave_air");
    public static final Block VOID_AIR = get("void_air");
    public static final Block WATER = get("water");
    public static final Block LAVA = get("lava");
    public static final Block LADDER = get("ladder");
    public static final Block VINE = get("vine");
    public static final Block SCAFFOLDING = get("scaffolding");
    public static final Block SOUL_SAND = get("soul_sand");
    public static final Block TWISTING_VINES = get("twisting_vines");
    public static final Block TWISTING_VINES_PLANT = get("twisting_vines_plant");
    public static final Block WEEPING_VINES = get("weeping_vines");
    public static final Block WEEPING_VINES_PLANT = get("weeping_vines_plant");
    public static final Block MOVING_PISTON = get("moving_piston");
    public static final Block WATER_CAULDRON = get("water_cauldron");
    public static final Block BUBBLE_COLUMN = get("bubble_column");

    private Blocks() {
    }

    private static BlockBehaviour.Properties properties(final String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    private static Block get(final String name) {
        return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name));
    }

    /** A block of the game, whose states are those its properties' values make. */
    private static final class GameBlock extends Block {
        GameBlock(final BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
            // Every property takes string values here, where the game uses boolean, integer and
            // enum properties.
            PROPERTIES.get(this.properties.id().identifier().getPath()).forEach((name, values) -> builder.add(new StateProperty(name, values)));
        }
    }

    /** A block property by the names of its values. */
    private static final class StateProperty extends Property<String> {
        private final List<String> values;

        StateProperty(final String name, final List<String> values) {
            super(name, String.class);
            this.values = List.copyOf(values);
        }

        @Override
        public List<String> getPossibleValues() {
            return this.values;
        }

        @Override
        public String getName(final String value) {
            return value;
        }

        @Override
        public Optional<String> getValue(final String name) {
            return this.values.contains(name) ? Optional.of(name) : Optional.empty();
        }
    }
}
