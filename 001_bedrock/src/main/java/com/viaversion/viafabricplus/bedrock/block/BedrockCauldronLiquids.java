/*
 * Tracks cauldron liquid colours per block position from protocol messages, and substitutes them
 * for the water tint when the cauldron is drawn in the world. accept computes a colour, then
 * stores or removes it under the packed position. It marks the surrounding render sections dirty
 * only when the stored value actually changed. tint wraps the first tint source and caches the
 * result per source list. A colour stays until it is overwritten, reset by a water message, or
 * cleared by clear().
 */
package com.viaversion.viafabricplus.bedrock.block;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.draberia.viabedrock.api.model.CauldronLiquidMessage;

/**
 * Stores cauldron liquid colors and wraps the water tint so that they are applied.
 */
public final class BedrockCauldronLiquids {
    /**
     * Keys are BlockPos.asLong values. A missing key means the ordinary water tint applies at that
     * position.
     */
    private static final Map<Long, Integer> COLORS = new ConcurrentHashMap<>();
    // Effect colours used when mixing potion tints the legacy way.
    private static final Map<String, Integer> LEGACY_EFFECT_COLORS = Map.ofEntries(
        Map.entry("minecraft:speed", 0x7cafc6),
        Map.entry("minecraft:slowness", 0x5a6c81),
        Map.entry("minecraft:strength", 0x932423),
        Map.entry("minecraft:instant_damage", 0x430a09),
        Map.entry("minecraft:jump_boost", 0x22ff4c),
        Map.entry("minecraft:resistance", 0x99453a),
        Map.entry("minecraft:fire_resistance", 0xe49a3a),
        Map.entry("minecraft:water_breathing", 0x2e5299),
        Map.entry("minecraft:invisibility", 0x7f8392),
        Map.entry("minecraft:night_vision", 0x1f1fa1),
        Map.entry("minecraft:poison", 0x4e9331),
        Map.entry("minecraft:wither", 0x352a27),
        Map.entry("minecraft:slow_falling", 0xffefd1)
    );
    /**
     * Caches the last wrapped list together with the list it was built from, so tint can reuse it
     * for the same input.
     */
    private static volatile Wrapped wrapped;

    private BedrockCauldronLiquids() {
    }

    public static void accept(final CauldronLiquidMessage message) {
        final var position = message.position();
        final long key = BlockPos.asLong(position.x(), position.y(), position.z());
        final ClientLevel level = Minecraft.getInstance().level;
        // The colour is stored even when no level is loaded. Sections are marked dirty only when a
        // level exists and the value changed.
        if (store(key, color(message)) && level != null) {
            level.setSectionDirtyWithNeighbors(
                SectionPos.blockToSectionCoord(position.x()),
                SectionPos.blockToSectionCoord(position.y()),
                SectionPos.blockToSectionCoord(position.z())
            );
        }
    }

    /**
     * Returns whether the map changed. For example, putting 0xff0000 over an existing 0xff0000
     * returns false, and removing an absent key returns false. The comparison unboxes previous, so
     * it compares numbers, not Integer identity.
     */
    static boolean store(final long key, final OptionalInt color) {
        final Integer previous = color.isPresent()
            ? COLORS.put(key, color.getAsInt())
            : COLORS.remove(key);
        return color.isPresent() ? previous == null || previous != color.getAsInt() : previous != null;
    }

    /**
     * WATER clears the entry, and DYE uses the message's ARGB as is. POTION can also come back
     * empty, which clears the entry as well.
     */
    private static OptionalInt color(final CauldronLiquidMessage message) {
        return switch (message.kind()) {
            case WATER -> OptionalInt.empty();
            case DYE -> OptionalInt.of(message.argb());
            case POTION -> potionColor(message.potion(), message.legacyEffectColors());
        };
    }

    /**
     * Returns empty when no level is loaded, when the id cannot be parsed, or when the potion is
     * not in the registry. In each of these cases the cauldron falls back to the water tint.
     */
    private static OptionalInt potionColor(final String potion, final boolean legacyEffectColors) {
        final ClientLevel level = Minecraft.getInstance().level;
        final Identifier id = Identifier.tryParse(potion);
        if (level == null || id == null) {
            return OptionalInt.empty();
        }
        return level.registryAccess().lookupOrThrow(Registries.POTION)
            .get(ResourceKey.create(Registries.POTION, id))
            .map(holder -> OptionalInt.of(mix(new PotionContents(holder).getAllEffects(), legacyEffectColors)))
            .orElse(OptionalInt.empty());
    }

    /**
     * Non-legacy mode uses PotionContents' own colour, with the same fixed fallback as an empty
     * legacy mix. Legacy mode takes a weighted average over the visible effects, where each
     * effect's weight is amplifier + 1. Example: speed at amplifier 0 (red 124) and strength at
     * amplifier 1 (red 147) give red = (124 + 2 × 147) / 3 = 139. Integer division truncates.
     */
    static int mix(final Iterable<MobEffectInstance> effects, final boolean legacyEffectColors) {
        if (!legacyEffectColors) {
            return PotionContents.getColorOptional(effects).orElse(-13083194);
        }
        int red = 0;
        int green = 0;
        int blue = 0;
        int weight = 0;
        for (final MobEffectInstance effect : effects) {
            if (!effect.isVisible()) {
                continue;
            }
            // Effects listed in the legacy table use its colour. Unlisted effects, or holders
            // without a key, fall back to the effect's own colour, because a null from map leaves
            // the Optional empty.
            final int color = effect.getEffect().unwrapKey()
                .map(key -> LEGACY_EFFECT_COLORS.get(key.identifier().toString()))
                .orElse(effect.getEffect().value().getColor());
            final int count = effect.getAmplifier() + 1;
            red += count * ARGB.red(color);
            green += count * ARGB.green(color);
            blue += count * ARGB.blue(color);
            weight += count;
        }
        return weight == 0 ? -13083194 : ARGB.color(red / weight, green / weight, blue / weight);
    }

    /**
     * An empty list is returned untouched. The cache is checked by list identity, so a different
     * list with the same contents triggers a rebuild. The returned list has one entry, built from
     * the first source only.
     */
    public static List<BlockTintSource> tint(final List<BlockTintSource> sources) {
        if (sources.isEmpty()) {
            return sources;
        }
        Wrapped current = wrapped;
        if (current == null || current.source != sources) {
            current = new Wrapped(sources, wrap(sources.getFirst()));
            wrapped = current;
        }
        return current.tint;
    }

    /**
     * Only colorInWorld consults the stored colours; the other tint paths delegate to the wrapped
     * water source.
     */
    private static List<BlockTintSource> wrap(final BlockTintSource water) {
        return List.of(new BlockTintSource() {
            @Override
            public int color(final BlockState state) {
                return water.color(state);
            }

            @Override
            public int colorInWorld(final BlockState state, final BlockAndTintGetter level, final BlockPos pos) {
                final Integer color = COLORS.get(pos.asLong());
                return color == null ? water.colorInWorld(state, level, pos) : color;
            }

            @Override
            public int colorAsTerrainParticle(final BlockState state, final BlockAndTintGetter level, final BlockPos pos) {
                return water.colorAsTerrainParticle(state, level, pos);
            }

            @Override
            public Set<Property<?>> relevantProperties() {
                return water.relevantProperties();
            }
        });
    }

    /**
     * Marks no sections dirty, so cauldrons already built keep their old tint until they are
     * rebuilt.
     */
    public static void clear() {
        COLORS.clear();
    }

    private record Wrapped(List<BlockTintSource> source, List<BlockTintSource> tint) {
    }
}
