/*
 * Resolves one medium's fog from a FogState by walking layers in order: server layers last to
 * first, the biome settings at the sampled positions, then the defaults. Each layer counts in
 * proportion to how many of its entries define the medium, and the walk stops at the first layer
 * that defines it in every entry. resolve returns color and distances; resolveTransition walks the
 * transitions' initial settings and adds four timing values.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.draberia.viabedrock.api.model.FogState;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a medium setting through the server's layers.
 */
final class FogStack {
    // The camera position and eight surrounding offsets, at three heights.
    static final int[][] BIOME_SAMPLES = {
        {0, 0, 0}, {-12, 0, 0}, {-8, 0, -8}, {0, 0, -12}, {8, 0, -8}, {12, 0, 0},
        {8, 0, 8}, {0, 0, 12}, {-8, 0, 8},
        {0, -3, 0}, {-12, -3, 0}, {-8, -3, -8}, {0, -3, -12}, {8, -3, -8},
        {12, -3, 0}, {8, -3, 8}, {0, -3, 12}, {-8, -3, 8},
        {0, 3, 0}, {-12, 3, 0}, {-8, 3, -8}, {0, 3, -12}, {8, 3, -8},
        {12, 3, 0}, {8, 3, 8}, {0, 3, 12}, {-8, 3, 8}
    };

    private FogStack() {
    }

    static @Nullable FogSetting resolve(final FogState state, final String medium, final List<@Nullable String> samples, final float distance) {
        final float[] mixed = walk(state, medium, samples, false, distance);
        return mixed == null ? null : setting(mixed);
    }

    static FogTransition resolveTransition(final FogState state, final String medium, final List<@Nullable String> samples, final float distance) {
        final float[] mixed = walk(state, medium, samples, true, distance);
        if (mixed == null) {
            return FogTransition.NONE;
        }
        return new FogTransition(setting(mixed), mixed[5], mixed[6], mixed[7], mixed[8]);
    }

    private static float @Nullable [] walk(
        final FogState state,
        final String medium,
        final List<@Nullable String> samples,
        final boolean transitions,
        final float distance
    ) {
        final List<List<FogState.@Nullable Distance>> layers = new ArrayList<>();
        // Server layers from last to first, then the biome samples, then the defaults.
        for (int i = state.layers().size() - 1; i >= 0; i--) {
            layers.add(Collections.singletonList(state.layers().get(i).distances().get(medium)));
        }
        final List<FogState.@Nullable Distance> biomeDistances = new ArrayList<>(samples.size());
        for (final String biome : samples) {
            final FogState.Layer layer = biome == null ? null : state.biomes().get(Key.namespaced(biome));
            biomeDistances.add(layer == null ? null : layer.distances().get(medium));
        }
        layers.add(biomeDistances);
        layers.add(Collections.singletonList(state.defaults().get(medium)));

        // weight is the share still open. E.g. with no server layer defined and 9 of 27 biome
        // samples defined, biomes fill a third, weight drops to 2/3 and the defaults fill the
        // rest.
        float weight = 1f;
        final float[] mixed = new float[9];
        for (final List<FogState.Distance> layer : layers) {
            // Only the biome list can be empty, when no samples are given.
            if (layer.isEmpty()) {
                continue;
            }
            int defined = 0;
            final float[] sum = new float[mixed.length];
            for (final FogState.Distance sample : layer) {
                // In transition mode an entry without a transition counts as undefined.
                if (sample == null || (transitions && sample.transition() == null)) {
                    continue;
                }
                defined++;
                add(sum, sample, transitions, distance);
            }
            final float share = weight / layer.size();
            for (int i = 0; i < mixed.length; i++) {
                mixed[i] += sum[i] * share;
            }
            if (defined == layer.size()) {
                return mixed;
            }
            weight *= 1f - (float) defined / layer.size();
        }
        // Null if nothing was defined anywhere; if the defaults are missing after a partial fill,
        // mixed holds only the filled shares.
        return weight >= 1f ? null : mixed;
    }

    private static void add(final float[] sum, final FogState.Distance sample, final boolean transitions, final float distance) {
        final FogState.Transition transition = transitions ? sample.transition() : null;
        // In transition mode color and distances come from the transition's initial setting; start
        // and end are evaluated against the fog distance.
        final FogState.Distance setting = transition == null ? sample : transition.initial();
        // Color is packed as 0xRRGGBB and each byte becomes 0..1, e.g. 0x80 gives about 0.502.
        sum[0] += (setting.color() >> 16 & 0xFF) / 255f;
        sum[1] += (setting.color() >> 8 & 0xFF) / 255f;
        sum[2] += (setting.color() & 0xFF) / 255f;
        sum[3] += setting.start(distance);
        sum[4] += setting.end(distance);
        // Slots 5 to 8 hold minPercent, midSeconds, midPercent and maxSeconds, in the order
        // resolveTransition passes them on.
        if (transition != null) {
            sum[5] += transition.minPercent();
            sum[6] += transition.midSeconds();
            sum[7] += transition.midPercent();
            sum[8] += transition.maxSeconds();
        }
    }

    private static FogSetting setting(final float[] mixed) {
        return new FogSetting(mixed[0], mixed[1], mixed[2], mixed[3], mixed[4]);
    }
}
