/*
 * Drives server-defined fog on the Fabric client. register hooks the client tick, the fog payload
 * and connection init and disconnect, so the fog session, the submerged dimming and the End sky
 * texture follow the current connection. Once per rendered frame, frameColor picks a medium from
 * the camera fluid and the rain. It samples biomes around the camera, resolves a FogSetting
 * through FogStack, tints it for time of day and submersion, smooths it through FogFrame and
 * returns the color. applyDistance, endSky, nativeWater and underwaterLightVision read the static
 * frame fields that the last frameColor call wrote.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockEndSkyTexture;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapMath;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FogType;
import net.draberia.viabedrock.protocol.data.enums.Dimension;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class BedrockFog {
    /**
     * Server fog state for the current connection. begin() runs on each connection init, its
     * generation is handed over with every received payload, and frameColor reads the state
     * through snapshot().
     */
    private static final FogSession SESSION = new FogSession();
    /**
     * Cross-frame smoothing of the fog setting, reset by clearFrame whenever no setting resolves
     * or the connection changes.
     */
    private static final FogFrame STATE = new FogFrame();
    private static final UnderwaterLight UNDERWATER = new UnderwaterLight();
    private static final SubmergedDim SUBMERGED = new SubmergedDim();

    /**
     * Listener of the last initialized connection. Fog is resolved only while it is the client's
     * current connection, and the disconnect handler clears state only when it matches.
     */
    private static @Nullable ClientPacketListener owner;
    /**
     * Last smoothed setting from frameColor. Null means no fog frame, so applyDistance returns
     * early and nativeWater and endSky report false.
     */
    private static @Nullable FogSetting frame;
    /**
     * Distance and medium flags of the last frame, read between frames by applyDistance, endSky
     * and underwaterLightVision; frameAir and frameDistance are only read while frame is non-null.
     */
    private static float frameDistance;
    private static boolean frameAir;
    private static boolean frameWater;
    /**
     * Smoothed 0..1 share of weather fog mixed into air fog; see weatherWeight.
     */
    private static float weatherWeight;
    /**
     * System.nanoTime of the previous frameColor call; while it is 0 the frame gets a delta of 0.
     */
    private static long frameNanos;
    /**
     * Biome sample cache, keyed by level, packed camera block position and the whole second of
     * System.nanoTime.
     */
    private static BiomeSamples cachedSamples;
    private static ClientLevel cachedLevel;
    private static long cachedOrigin;
    private static long cachedSecond;

    private BedrockFog() {
    }

    public static void register() {
        // Each client tick advances the End sky texture while in the End, then feeds the submerged
        // dimmer, but only for the owning connection.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            final Dimension dimension = BedrockLightmapExtractor.dimension(client);
            if (dimension == Dimension.END) {
                BedrockEndSkyTexture.tick();
            }

            final ClientLevel level = client.level;
            if (level == null || dimension == null || owner == null || owner != client.getConnection()) {
                return;
            }

            final Camera camera = client.gameRenderer.mainCamera();
            final FogType fluid = camera.getFluidInCamera();
            // Lava counts as light 0. Otherwise the raw brightness at the camera block, lowered by
            // the sky darkening, is mapped through the Nether or non-Nether light levels.
            final int light = fluid == FogType.LAVA ? 0 : level.getRawBrightness(camera.blockPosition(), level.getSkyDarken());
            SUBMERGED.tick(
                fluid == FogType.WATER || fluid == FogType.LAVA || fluid == FogType.POWDER_SNOW,
                dimension == Dimension.END,
                BedrockLightmapMath.levels(dimension == Dimension.NETHER).at(light)
            );
        });
        // Registers how fog payloads are decoded, which the receiver installed on each connection
        // init relies on.
        PayloadTypeRegistry.clientboundPlay().register(FogPayload.TYPE, FogPayload.CODEC);
        // On each connection init the End sky and frame are cleared, this listener becomes the
        // owner and a new session generation starts.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            BedrockEndSkyTexture.clear();
            owner = listener;
            clearFrame();
            final long generation = SESSION.begin();
            ClientPlayNetworking.registerReceiver(FogPayload.TYPE, (payload, context) -> {
                // Payloads are applied only while this listener is still the client's connection,
                // together with the generation captured at init.
                if (client.getConnection() == listener) {
                    SESSION.accept(generation, payload.state());
                }
            });
        });
        // Runs on the client thread and only if the disconnecting listener is still the owner, so
        // a late disconnect of an old connection cannot wipe a newer connection's state.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> client.execute(() -> {
            if (owner == listener) {
                owner = null;
                clearFrame();
                SESSION.clear();
                BedrockEndSkyTexture.clear();
            }
        }));
    }

    /**
     * Returns the fog color for this frame. It clears all frame state and returns null when no
     * setting resolves, such as for a non-owner connection, an unknown dimension or a medium the
     * server leaves undefined.
     */
    public static @Nullable Vector3f frameColor(final Camera camera, final ClientLevel level, final int renderChunks) {
        final Dimension dimension = BedrockLightmapExtractor.dimension(Minecraft.getInstance());
        final FogType fluid = camera.getFluidInCamera();
        final boolean spectator = camera.entity() instanceof final Player player && player.isSpectator();
        final boolean fireResistant = camera.entity() instanceof final LivingEntity living && living.hasEffect(MobEffects.FIRE_RESISTANCE);
        final String medium = owner != null && owner == Minecraft.getInstance().getConnection()
            ? medium(dimension, fluid, spectator, fireResistant, level.getRainLevel(1), level.getThunderLevel(1))
            : null;

        final long now = System.nanoTime();
        // Seconds since the previous call, e.g. 16,666,667 ns gives about 0.0167; this drives the
        // water easing in FogFrame.
        final float delta = frameNanos == 0L ? 0 : (now - frameNanos) / 1_000_000_000f;
        frameNanos = now;

        final boolean water = fluid == FogType.WATER;
        // E.g. 12 chunks is 192 blocks, which drops to 176 after the margin; under water 176
        // shrinks further to 124.
        final float distance = water
            ? submergedDistance(fogDistance(renderChunks * 16f))
            : fogDistance(renderChunks * 16f);
        final BiomeSamples samples = medium == null ? BiomeSamples.EMPTY : biomes(camera, level);
        if (medium != null) {
            // Eases on every frame with a medium, also without rain, so the weight decays back
            // toward 0 after rain stops.
            weatherWeight = weatherWeight(weatherWeight, level.getRainLevel(0), samples.wet());
        }
        final List<@Nullable String> biomeKeys = samples.keys();
        // The weather medium blends the air and weather settings; every other medium is resolved
        // directly.
        final FogSetting target = medium == null ? null : medium.equals("weather")
            ? weatherTarget(biomeKeys, distance)
            : FogStack.resolve(SESSION.snapshot(), medium, biomeKeys, distance);
        if (target == null) {
            clearFrame();
            return null;
        }
        final long time = level.getOverworldClockTime();
        var transition = FogTransition.NONE;
        // The entry transition is looked up only under water; other media keep NONE.
        if (water) {
            transition = FogStack.resolveTransition(SESSION.snapshot(), medium, biomeKeys, distance);
        }

        // The dimming factor, sampled at the partial tick, scales the color after the daylight
        // ramp in modulate and before smoothing.
        final float dim = SUBMERGED.factor(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        final FogSetting modulated = modulate(target, dimension, medium, time);
        frame = STATE.advance(
            water,
            fluid == FogType.LAVA,
            fluid == FogType.POWDER_SNOW,
            modulated.withColor(modulated.red() * dim, modulated.green() * dim, modulated.blue() * dim),
            transition,
            delta,
            (float) camera.position().y,
            level.getSeaLevel()
        );
        frameDistance = distance;
        // Only the plain air medium sets frameAir, so weather fog neither lights the End sky nor
        // gets the dragon range.
        frameAir = medium.equals("air");
        frameWater = water;

        final Vector3f color = new Vector3f(frame.red(), frame.green(), frame.blue());
        // Under water the smoothed color is brightened by the underwater light, advanced here at
        // the camera block.
        if (water) {
            UNDERWATER.advance(level, camera.blockPosition(), level.getSkyDarken());
            UNDERWATER.brighten(color);
        }
        // The sunrise tint applies only in the Overworld with no fluid at the camera, faded out by
        // the weather weight.
        if (dimension == Dimension.OVERWORLD && fluid == FogType.NONE) {
            final Vector3fc forward = camera.forwardVector();
            applySunrise(
                color,
                BedrockLightmapMath.overworldAngle(time, 0),
                forward.x(),
                forward.y(),
                weatherWeight
            );
        }

        return color;
    }

    /* A daylight wedge against the view yaw; clear on weather and through the night. */
    static void applySunrise(
        final Vector3f color,
        final float angle,
        final float lookX,
        final float lookY,
        final float weather
    ) {
        // angle is a fraction of a full turn, so 0.25 maps to pi/2 and a cosine of 0.
        final float radians = angle * (float) (Math.PI * 2);
        final float cosine = (float) Math.cos(radians);
        // Below a cosine of -0.1 nothing is tinted. Between -0.1 and 0 the horizon factor ramps
        // from 0 to 1, e.g. -0.05 gives 0.5.
        if (cosine < -0.1f) {
            return;
        }
        final float horizon = 1f + Math.min(cosine, 0) / 0.1f;
        // Dot product of the look's x and y with (-sin, cos) of the angle; direction maps it from
        // -1..1 onto 0..1 and scales it by the horizon factor.
        final float facing = lookY * cosine - lookX * (float) Math.sin(radians);
        final float direction = (facing + 1f) * 0.5f * horizon;
        final float clear = 1f - weather;
        final BedrockLightmapParameters.Color sunrise = BedrockLightmapMath.sunrise(angle);
        // E.g. direction 0.95 with no weather gives a tint of (0.95-0.35)/0.65 ≈ 0.92 times the
        // sunrise alpha, and a shade of (0.05/0.1) × 0.2 = 0.1.
        final float tint = cutoff(direction, 0.35f) * clear * sunrise.alpha();
        final float shade = cutoff(direction, 0.9f) * clear * 0.2f;
        // Each channel lerps toward the sunrise color by tint, loses shade and is clamped to 0..1.
        color.set(
            Mth.clamp(Mth.lerp(tint, color.x, sunrise.red()) - shade, 0f, 1f),
            Mth.clamp(Mth.lerp(tint, color.y, sunrise.green()) - shade, 0f, 1f),
            Mth.clamp(Mth.lerp(tint, color.z, sunrise.blue()) - shade, 0f, 1f)
        );
    }

    /**
     * Maps [threshold, 1] onto [0, 1], and anything below threshold to 0; e.g. 0.675 with
     * threshold 0.35 gives 0.5.
     */
    private static float cutoff(final float direction, final float threshold) {
        return (Mth.clamp(direction, threshold, 1f) - threshold) / (1f - threshold);
    }

    /**
     * Underwater vision only while the last frame was under water; 0 otherwise, including after
     * clearFrame.
     */
    public static float underwaterLightVision() {
        return frameWater ? UNDERWATER.vision() : 0;
    }

    public static boolean nativeWater(final Camera camera) {
        return frame != null && camera.getFluidInCamera() == FogType.WATER;
    }

    private static FogSetting modulate(
        final FogSetting setting,
        final @Nullable Dimension dimension,
        final String medium,
        final long time
    ) {
        // Tints a fresh vector, so start and end pass through unchanged.
        final Vector3f rgb = mediumColor(new Vector3f(setting.red(), setting.green(), setting.blue()), dimension, medium, time);
        return setting.withColor(rgb.x, rgb.y, rgb.z);
    }

    /* Water and lava keep their own color; every other medium follows the daylight ramp. */
    static Vector3f mediumColor(final Vector3f rgb, final @Nullable Dimension dimension, final String medium, final long time) {
        return switch (medium) {
            case "water", "lava", "lava_resistance" -> rgb;
            default -> color(rgb, dimension, time);
        };
    }

    private static void clearFrame() {
        frame = null;
        frameWater = false;
        cachedSamples = null;
        cachedLevel = null;
        weatherWeight = 0;
        STATE.reset();
        UNDERWATER.reset();
        SUBMERGED.reset();
    }

    /**
     * Eases 1% per frame toward 0.1 × rain × wet samples, clamped to 1. E.g. full rain with 10 or
     * more wet samples targets 1, and from 0 the first frame gives 0.01.
     */
    static float weatherWeight(final float previous, final float rain, final int wetSamples) {
        final float target = Mth.clamp(0.1f * rain * wetSamples, 0f, 1f);
        return 0.99f * previous + 0.01f * target;
    }

    /**
     * Linear mix of color and distances: weight 0 returns air, 1 returns weather and 0.25 gives
     * three quarters air.
     */
    static FogSetting weatherBlend(final FogSetting air, final FogSetting weather, final float weight) {
        final float keep = 1f - weight;
        return new FogSetting(
            air.red() * keep + weather.red() * weight,
            air.green() * keep + weather.green() * weight,
            air.blue() * keep + weather.blue() * weight,
            air.start() * keep + weather.start() * weight,
            air.end() * keep + weather.end() * weight
        );
    }

    /**
     * Without an air setting there is no fog. With air but no weather setting, air is used alone.
     */
    private static @Nullable FogSetting weatherTarget(final List<@Nullable String> samples, final float distance) {
        final FogSetting air = FogStack.resolve(SESSION.snapshot(), "air", samples, distance);
        if (air == null) {
            return null;
        }
        final FogSetting weather = FogStack.resolve(SESSION.snapshot(), "weather", samples, distance);
        return weather == null ? air : weatherBlend(air, weather, weatherWeight);
    }

    private static BiomeSamples biomes(final Camera camera, final ClientLevel level) {
        final BlockPos origin = camera.blockPosition();
        // Whole seconds of System.nanoTime, so the samples are taken again once the second
        // changes, even if the camera stays in one block.
        final long second = System.nanoTime() / 1_000_000_000L;
        if (cachedSamples != null
            && cachedLevel == level
            && cachedOrigin == origin.asLong()
            && cachedSecond == second) {
            return cachedSamples;
        }

        cachedSamples = sample(origin, level);
        cachedLevel = level;
        cachedOrigin = origin.asLong();
        cachedSecond = second;
        return cachedSamples;
    }

    /**
     * Reads the biome at each FogStack offset in order. An unregistered biome gives null, and wet
     * counts biomes with precipitation.
     */
    private static BiomeSamples sample(final BlockPos origin, final ClientLevel level) {
        final BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        final List<@Nullable String> out = new ArrayList<>(FogStack.BIOME_SAMPLES.length);
        int wet = 0;
        for (final int[] offset : FogStack.BIOME_SAMPLES) {
            position.setWithOffset(origin, offset[0], offset[1], offset[2]);
            final Holder<Biome> biome = level.getBiome(position);
            out.add(biome.unwrapKey().map(key -> key.identifier().toString()).orElse(null));
            if (biome.value().hasPrecipitation()) {
                wet++;
            }
        }
        return new BiomeSamples(out, wet);
    }

    /**
     * True only in the End with a current frame whose medium was plain air.
     */
    public static boolean endSky() {
        final Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level != null
            && BedrockLightmapExtractor.dimension(minecraft) == Dimension.END
            && frame != null
            && frameAir;
    }

    /**
     * Water wins even for spectators. Spectators in lava or powder snow fall through to weather or
     * air, and any rain above 0 picks weather.
     */
    static @Nullable String medium(
        final @Nullable Dimension dimension,
        final FogType fluid,
        final boolean spectator,
        final boolean fireResistant,
        final float rain,
        final float thunder
    ) {
        if (dimension == null) {
            return null;
        }
        if (fluid == FogType.WATER) {
            return "water";
        }
        if (fluid == FogType.LAVA && !spectator) {
            return fireResistant ? "lava_resistance" : "lava";
        }
        if (fluid == FogType.POWDER_SNOW && !spectator) {
            return "powder_snow";
        }
        return rain > 0 ? "weather" : "air";
    }

    public static Vector3f color(final Vector3f rgb, final @Nullable Dimension dimension, final long time) {
        // Overworld fog darkens with the time of day.
        if (dimension == Dimension.OVERWORLD) {
            final float angle = BedrockLightmapMath.overworldAngle(time, 0);
            // daylight is 1 once the cosine is at least 0.25 and 0 once it is at most -0.25; at 0
            // the multipliers are 0.06, 0.06 and 0.09. rgb is changed in place.
            final float daylight = Mth.clamp((float) Math.cos(angle * (float) (Math.PI * 2)) * 2 + 0.5f, 0, 1);
            rgb.mul(daylight * 0.94f + 0.06f, daylight * 0.94f + 0.06f, daylight * 0.91f + 0.09f);
        }
        return rgb;
    }

    /**
     * Writes the resolved range into the renderer's fog data; without a frame or a known dimension
     * the game's values stay.
     */
    public static void applyDistance(final FogData fog, final Camera camera, final ClientLevel level, final float renderDistance) {
        final Dimension dimension = BedrockLightmapExtractor.dimension(Minecraft.getInstance());
        if (frame == null || dimension == null) {
            return;
        }

        // A living ender dragon in the End overrides the air fog range.
        boolean livingDragon = false;
        if (dimension == Dimension.END && frameAir) {
            for (final Entity entity : level.entitiesForRendering()) {
                if (entity.getType() == EntityTypes.ENDER_DRAGON && entity.isAlive()) {
                    livingDragon = true;
                    break;
                }
            }
        }
        final Range range = range(dimension, livingDragon, frame, frameDistance);
        if (range == null) {
            return;
        }
        fog.environmentalStart = range.start;
        fog.environmentalEnd = range.end;
        // The sky end never exceeds the render distance, and the cloud end can only move closer.
        fog.skyEnd = Math.min(renderDistance, range.end);
        fog.cloudEnd = Math.min(fog.cloudEnd, range.end);
    }

    /**
     * The dragon override wins over any setting; otherwise no setting means no range.
     */
    static @Nullable Range range(
        final @Nullable Dimension dimension,
        final boolean livingDragon,
        final @Nullable FogSetting setting,
        final float distance
    ) {
        if (dimension == null) {
            return null;
        }
        if (dimension == Dimension.END && livingDragon) {
            // E.g. distance 176 gives start 0 and end 100.
            return cap(0, 100, distance);
        }
        return setting == null ? null : cap(setting.start(), setting.end(), distance);
    }

    // Render distance minus a margin that grows with the distance.
    static float fogDistance(final float renderDistance) {
        // E.g. 64 blocks loses 4 to give 60, 80 loses 8 to give 72, and 192 loses 16 to give 176.
        final float margin = renderDistance <= 64 ? renderDistance / 16 : renderDistance <= 80 ? 8 : 16;
        return renderDistance - margin;
    }

    // Shorter fog distance used while the camera is under water.
    static float submergedDistance(final float distance) {
        // E.g. 176 loses 88 - 36 = 52 to give 124, and 60 uses the 48 floor to give 48.
        return distance - (Mth.clamp(distance * 0.5f, 48f, 160f) - 36f);
    }

    private static Range cap(final float start, final float end, final float distance) {
        // Keep the start below a limit derived from the distance and the end within [0, distance].
        final float startLimit = distance - Mth.clamp((distance - 40f) * 0.5f, 4f, 96f);
        return new Range(Math.min(start, startLimit), Mth.clamp(end, 0f, distance));
    }

    record Range(float start, float end) {
    }

    /**
     * Biome keys in BIOME_SAMPLES order and the count of sampled biomes with precipitation; EMPTY
     * is used when no medium is chosen.
     */
    private record BiomeSamples(List<@Nullable String> keys, int wet) {
        private static final BiomeSamples EMPTY = new BiomeSamples(List.of(), 0);
    }
}
