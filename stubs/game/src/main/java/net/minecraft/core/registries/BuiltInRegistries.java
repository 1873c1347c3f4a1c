// Stand-in for the game's class net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    /** The game's blocks and items, as the translator's mapping data lists them: its Java block states and items, in id order. */
    public static final JsonObject GAME_DATA = read("/assets/viabedrock/data/mappings.json");

    static {
        // The game's own entries come first, as its bootstrap registers them before any mod.
        final Object[] vanilla = {Blocks.AIR, Items.AIR, MobEffects.SPEED};
    }

    private BuiltInRegistries() {
    }

    private static JsonObject read(final String resource) {
        try (final InputStream input = BuiltInRegistries.class.getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
