/*
 * Composes armor trim textures for Bedrock item stacks. register reads the trim from the stack's
 * custom data, caching the result per CustomData. It then checks the trim material against the
 * connection's trim storage and stores the four layer texture names under a derived texture name.
 * pixels later resolves that name through a caller-supplied loader and recolors the pattern. A
 * name therefore yields an image only after register has stored it, and clear drops both caches.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Repairable;
import net.draberia.viabedrock.protocol.storage.TrimDataStorage;

/**
 * Composes armor trim textures for Bedrock item stacks that carry trim data.
 */
final class BedrockArmorTrims {

    static final String PATTERN_DIRECTORY = "textures/trims/";
    static final String PALETTE_DIRECTORY = "textures/trims/color_palettes/";
    /**
     * NONE is a sentinel because computeIfAbsent stores nothing for a null result; with it, stacks
     * without a trim are cached as well.
     */
    private static final Trim NONE = new Trim("", "");
    /** Trims read from custom data, weakly keyed; {@link #NONE} marks untrimmed data. */
    private static final Map<CustomData, Trim> TRIMS = new WeakHashMap<>();
    /** Registered composite layers by texture name. */
    private static final Map<String, Layers> TEXTURES = new ConcurrentHashMap<>();

    private BedrockArmorTrims() {
    }

    /** Registers the trimmed texture of a stack and returns its name, or null when there is nothing to compose. */
    static String register(final ItemStack stack, final boolean leggings, final String defaultTexture) {
        final Trim trim = trim(stack);
        // Stacks without a trim, or calls without a base texture, register nothing.
        if (trim == null || defaultTexture == null) {
            return null;
        }
        // Without a connection or its trim storage, no texture is registered.
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        final TrimDataStorage data = connection == null ? null : connection.get(TrimDataStorage.class);
        if (data == null) {
            return null;
        }
        // An unknown material still registers, but it uses the normal palette because darker
        // becomes false.
        final TrimDataStorage.Material material = data.material(trim.material()).orElse(null);
        // For base "t", pattern "p" and material "m" the name is "t:trimmed_p_m"; registering the
        // same combination again replaces the stored layers.
        final String name = defaultTexture + ":trimmed_" + trim.pattern() + "_" + trim.material();
        TEXTURES.put(name, layers(defaultTexture, trim, leggings,
                material != null && repairedBy(stack, material.itemName())));
        return name;
    }

    // The darker palette is used when the trim material repairs the armor.
    static Layers layers(final String defaultTexture, final Trim trim, final boolean leggings, final boolean darker) {
        // With leggings and darker both true, the pattern becomes textures/trims/p_leggings and
        // the palette becomes textures/trims/color_palettes/m_darker, while the key palette is
        // always trim_palette.
        return new Layers(
                defaultTexture,
                PATTERN_DIRECTORY + trim.pattern() + (leggings ? "_leggings" : ""),
                PALETTE_DIRECTORY + trim.material() + (darker ? "_darker" : ""),
                PALETTE_DIRECTORY + "trim_palette"
        );
    }

    /**
     * The result is null for an unregistered name or when the loader returns null for any of the
     * four layers.
     */
    static BufferedImage pixels(final String name, final Function<String, BufferedImage> textures) {
        final Layers layers = TEXTURES.get(name);
        if (layers == null) {
            return null;
        }
        final BufferedImage base = textures.apply(layers.base());
        final BufferedImage pattern = textures.apply(layers.pattern());
        final BufferedImage palette = textures.apply(layers.palette());
        final BufferedImage keys = textures.apply(layers.keys());
        return base == null || pattern == null || palette == null || keys == null
                ? null
                : compose(base, pattern, keys, palette);
    }

    /** Recolors the pattern's key colors with the palette over the base texture; null when the sizes don't match. */
    static BufferedImage compose(final BufferedImage base, final BufferedImage pattern,
                                 final BufferedImage keys, final BufferedImage palette) {
        // Keys and palette only need the same pixel count, not the same shape, because both are
        // read by a flat index; the pattern must match the base exactly.
        if (keys.getWidth() * keys.getHeight() != palette.getWidth() * palette.getHeight()
                || pattern.getWidth() != base.getWidth() || pattern.getHeight() != base.getHeight()) {
            return null;
        }
        final Map<Integer, Integer> colors = new HashMap<>();
        // The index walks row-major, so with width 8, index 9 reads (1, 1). putIfAbsent keeps the
        // first palette color when a key color repeats.
        for (int index = 0; index < keys.getWidth() * keys.getHeight(); index++) {
            colors.putIfAbsent(keys.getRGB(index % keys.getWidth(), index / keys.getWidth()),
                    palette.getRGB(index % palette.getWidth(), index / palette.getWidth()));
        }
        final BufferedImage result = new BufferedImage(base.getWidth(), base.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < base.getHeight(); y++) {
            for (int x = 0; x < base.getWidth(); x++) {
                final int layer = pattern.getRGB(x, y);
                // A pattern pixel with zero alpha shows the base through. Any other pixel is
                // looked up by its full ARGB value, and a color that is not a key is copied
                // unchanged.
                result.setRGB(x, y, (layer >>> 24) == 0 ? base.getRGB(x, y)
                        : colors.getOrDefault(layer, layer));
            }
        }
        return result;
    }

    static Trim trim(final ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Stacks without custom data return null before the cache is touched, so nothing is stored
        // for them.
        if (data == null) {
            return null;
        }
        final Trim trim;
        // WeakHashMap is not thread-safe, so every access, including the one in clear, holds this
        // lock.
        synchronized (TRIMS) {
            trim = TRIMS.computeIfAbsent(data, value -> {
                // Only version 3 item stack snapshots are read for trims
                final CompoundTag snapshot = value.copyTag().getCompoundOrEmpty("viabedrock:item_stack");
                // A snapshot without a version reads as -1 and is treated as untrimmed.
                if (snapshot.getIntOr("version", -1) != 3) {
                    return NONE;
                }
                final Trim read = read(snapshot.getCompoundOrEmpty("user_data"));
                return read == null ? NONE : read;
            });
        }
        return trim == NONE ? null : trim;
    }

    static Trim read(final CompoundTag userData) {
        // A missing Trim compound, or a missing Material or Pattern string, yields null, which the
        // caller caches as NONE.
        final CompoundTag trim = userData.getCompound("Trim").orElse(null);
        if (trim == null) {
            return null;
        }
        final String material = trim.getString("Material").orElse(null);
        final String pattern = trim.getString("Pattern").orElse(null);
        return material == null || pattern == null ? null : new Trim(pattern, material);
    }

    private static boolean repairedBy(final ItemStack armor, final String itemName) {
        final Repairable repairable = armor.get(DataComponents.REPAIRABLE);
        // An unparseable item name, an unregistered item or armor without a repairable component
        // all count as not repaired.
        final Identifier identifier = Identifier.tryParse(itemName);
        return repairable != null && identifier != null && BuiltInRegistries.ITEM.getOptional(identifier)
                .map(item -> repairable.isValidRepairItem(new ItemStack(item))).orElse(false);
    }

    // Drops all cached trims and registered composites.
    static void clear() {
        synchronized (TRIMS) {
            TRIMS.clear();
        }
        // TEXTURES is a concurrent map, so it is cleared outside the lock.
        TEXTURES.clear();
    }

    record Trim(String pattern, String material) {
    }

    record Layers(String base, String pattern, String palette, String keys) {
    }
}
