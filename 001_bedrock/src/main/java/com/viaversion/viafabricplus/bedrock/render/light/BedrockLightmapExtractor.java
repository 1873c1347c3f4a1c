/*
 * Gathers one frame's lightmap inputs from the client. It first resolves the Bedrock dimension,
 * then combines the dimension's levels, sky color and factor from clock and weather, gamma reduced
 * by darkness, the darkness pulse, night vision or conduit power, the lightning flag and the End
 * flash into a BedrockLightmapParameters record. A null dimension stops the whole extraction, so a
 * frame without a level, a player or a matched dimension gets no parameters.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapWeather;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The entry point from Minecraft client state to Bedrock lightmap parameters.
 */
public final class BedrockLightmapExtractor {

    private BedrockLightmapExtractor() {
    }

    /**
     * Extracts the Bedrock lightmap parameters for the current frame, or
     * {@code null} when no Bedrock dimension can be resolved.
     */
    @Nullable
    public static BedrockLightmapParameters extract(final Minecraft minecraft, final float partialTick) {
        final ClientLevel level = minecraft.level;
        final LocalPlayer player = minecraft.player;
        final Dimension dimension = dimension(minecraft);
        // dimension returns null whenever the level or player is null, so the dereferences below
        // are reached only when both are present.
        if (dimension == null) {
            return null;
        }
        final boolean nether = dimension == Dimension.NETHER;
        final boolean end = dimension == Dimension.END;
        // The cast fails with ClassCastException unless the level implements
        // IBedrockLightmapWeather.
        final IBedrockLightmapWeather weather = (IBedrockLightmapWeather) level;
        // Rain is sampled at partial tick 1.0, and clock time feeds the sky angle; the Nether
        // ignores both and gets white with factor one.
        final BedrockLightmapMath.Sky sky = BedrockLightmapMath.sky(nether, level.getOverworldClockTime(),
                level.getRainLevel(1.0f), weather.viaFabricPlusBedrock$thunder());
        final float darkness = player.getEffectBlendFactor(MobEffects.DARKNESS, partialTick)
                * minecraft.options.darknessEffectScale().get().floatValue();
        // Darkness subtracts from gamma, floored at zero: gamma 0.5 with a darkness factor of 0.8
        // gives 0.
        final float gamma = Math.max(minecraft.options.gamma().get().floatValue() - darkness, 0.0f);
        final MobEffectInstance nightVision = player.getEffect(MobEffects.NIGHT_VISION);
        final MobEffectInstance conduitPower = player.getEffect(MobEffects.CONDUIT_POWER);
        final int blindingDuration = longestDuration(nightVision, conduitPower);
        // The guard matters: with neither effect the duration is 0, and nightVision(0) would still
        // yield about 0.52 instead of zero.
        final float visionIntensity = nightVision != null || conduitPower != null
                ? BedrockLightmapMath.nightVision(blindingDuration) : 0.0f;
        final float endFlash = end && level.endFlashState() != null
                ? level.endFlashState().getIntensity(1.0f) : 0.0f;
        // The lightning flag is false in the Nether and the End, when the player hides lightning
        // flashes, or while the sky flash counter is not positive.
        return new BedrockLightmapParameters(
                BedrockLightmapMath.levels(nether),
                sky.color(),
                sky.factor(),
                gamma,
                BedrockLightmapMath.darknessPulse(level.getLevelData().getGameTime(), partialTick, darkness, end),
                visionIntensity,
                !nether && !end
                        && !minecraft.options.hideLightningFlash().get()
                        && weather.viaFabricPlusBedrock$skyFlash() > 0,
                end,
                endFlash,
                BedrockFog.underwaterLightVision()
        );
    }

    /**
     * Resolves the dimension whose rules control the current frame: on a Bedrock
     * connection from ViaBedrock's chunk tracker, otherwise from the level key
     * while Bedrock rendering metadata is active; {@code null} in every other case.
     */
    @Nullable
    public static Dimension dimension(final Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }
        // Bedrock connections take the dimension from ViaBedrock's own storage.
        final UserConnection connection = ViaFabricPlus.api().userConnection();
        if (connection != null
                && connection.getProtocolInfo().serverProtocolVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            // A Bedrock connection lacking either storage yields null rather than falling back to
            // the level key.
            if (!connection.has(ChunkTracker.class) || !connection.has(GameSessionStorage.class)) {
                return null;
            }
            return connection.get(ChunkTracker.class).getDimension();
        }
        if (!BedrockRenderingMetadata.active() || minecraft.getConnection() == null) {
            return null;
        }
        final String key = minecraft.level.dimension().identifier().toString();
        // Matches the level identifier string against each Dimension key; when nothing matches,
        // the method returns null.
        for (final Dimension dimension : Dimension.values()) {
            if (dimension.getKey().equals(key)) {
                return dimension;
            }
        }
        return null;
    }

    /**
     * An absent effect counts as 0, and -1, the infinite duration, wins over any finite one:
     * durations 100 and -1 give -1, so nightVision returns full intensity.
     */
    private static int longestDuration(@Nullable final MobEffectInstance first, @Nullable final MobEffectInstance second) {
        final int firstDuration = first == null ? 0 : first.getDuration();
        final int secondDuration = second == null ? 0 : second.getDuration();
        if (firstDuration == -1 || secondDuration == -1) {
            return -1;
        }
        return Math.max(firstDuration, secondDuration);
    }
}
