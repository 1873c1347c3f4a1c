/*
 * Holds one RGB tint per boss bar id in shared static state; each accept call replaces the whole
 * table, clear empties it, and argb reads a single bar's tint with full alpha added.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBossBarTints;

import org.jetbrains.annotations.Nullable;

public final class BedrockBossBarTints {

    public static final Identifier BACKGROUND = Identifier.withDefaultNamespace("boss_bar/white_background");
    public static final Identifier PROGRESS = Identifier.withDefaultNamespace("boss_bar/white_progress");
    private static final Map<UUID, Integer> TINTS = new HashMap<>();

    private BedrockBossBarTints() {
    }

    public static void accept(final NativeBossBarTints tints) {
        // Clearing first means bars missing from the latest update lose their tint instead of
        // keeping an old one.
        TINTS.clear();
        for (NativeBossBarTints.Bar bar : tints.bars()) {
            TINTS.put(bar.id(), bar.rgb());
        }
    }

    public static void clear() {
        TINTS.clear();
    }

    /// @return the bar's tint as opaque ARGB, or `null` when the bar has no tint
    public static @Nullable Integer argb(final UUID bar) {
        final Integer rgb = TINTS.get(bar);
        // Setting the top byte makes the colour opaque, so an rgb of 0x3366CC is returned as
        // 0xFF3366CC.
        return rgb == null ? null : 0xFF000000 | rgb;
    }
}
