package com.viaversion.viafabricplus.bedrock.render.light;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.util.LightCoordsUtil;
import org.joml.Vector4f;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class BedrockLightTest {

    /**
     * With every draw at 0.5 a flash lasts 3 s (60 ticks): the sound starts it, the intensity
     * peaks halfway and the dragon death divides it by three.
     */
    @Test
    void endFlashTracesHalfASineOverTheFlash() {
        final BedrockEndFlash flash = new BedrockEndFlash(() -> 0.5);
        flash.tick();
        assertTrue(flash.soundThisTick());
        for (int tick = 2; tick <= 30; tick++) {
            flash.tick();
            assertFalse(flash.soundThisTick());
        }
        assertEquals(1.0f, flash.intensity(false), 1.0e-6f);
        assertEquals(1.0f / 3.0f, flash.intensity(true), 1.0e-6f);
        for (int tick = 31; tick <= 60; tick++) {
            flash.tick();
        }
        assertEquals(0.0f, flash.intensity(false));
    }

    /**
     * Draws of 0.75 give a 4 s flash, an 8.25 s pause and then a yaw of pi/4 and a pitch of 45
     * degrees for the next flash's sound, 50 blocks away.
     */
    @Test
    void endFlashSoundComesFromTheDrawnDirection() {
        final BedrockEndFlash flash = new BedrockEndFlash(() -> 0.75);
        int flashes = 0;
        for (int tick = 0; tick < 400 && flashes < 2; tick++) {
            flash.tick();
            if (flash.soundThisTick()) {
                flashes++;
            }
        }
        assertEquals(2, flashes);
        assertArrayEquals(new double[]{-25.0, 25.0, 50.0 * Math.sqrt(0.5)}, flash.soundOffset(), 1.0e-4);
    }

    /**
     * Each channel takes its own maximum; an open corner gets full block light but keeps its sky
     * light.
     */
    @Test
    void terrainVertexLightTakesTheMaximumPerChannel() {
        assertEquals(200 | 15 << 16, BedrockTerrainLight.vertexLight(200 | 3 << 16, 10 | 15 << 16, 0, 5));
        assertEquals(240 | 7 << 16, BedrockTerrainLight.vertexLight(16, 16, 16, 16 | 7 << 16, false, false, false, true));
        // 240 becomes 248 and 0 clamps to 0.
        assertEquals(248, BedrockTerrainLight.sampleCoords(240));
    }

    /**
     * A box that ends on a block boundary samples the row above its top and the row of its feet,
     * keeping the brighter value per channel; a box inside one row samples once.
     */
    @Test
    void actorLightSamplesAboveTheTopAndAtTheFeet() {
        final AABB body = new AABB(0.2, 64.0, 0.2, 0.8, 65.0, 0.8);
        final int light = BedrockActorLight.packedLight(0.5, 0.5, body,
                pos -> pos.getY() == 65 ? 9 : 4, pos -> pos.getY() == 64 ? 12 : 2);
        assertEquals(LightCoordsUtil.pack(9, 12), light);

        final AABB flat = new AABB(0.2, 64.1, 0.2, 0.8, 64.5, 0.8);
        final int[] lookups = new int[1];
        BedrockActorLight.packedLight(0.5, 0.5, flat, pos -> {
            lookups[0]++;
            return 0;
        }, pos -> 0);
        assertEquals(1, lookups[0]);
    }

    /**
     * The Nether lifts every level by 0.1 up to full; the overworld sky is full at noon and
     * dims at midnight and in rain, and only dawn and dusk have a sunrise color.
     */
    @Test
    void lightmapLevelsAndSkyFollowDimensionTimeAndWeather() {
        assertEquals(0.1f, BedrockLightmapMath.levels(true).at(0), 1.0e-6f);
        assertEquals(1.0f, BedrockLightmapMath.levels(true).at(15));
        assertEquals(0.0f, BedrockLightmapMath.levels(false).at(0));

        assertEquals(1.0f, BedrockLightmapMath.skyFactor(0.0f, 0.0f, 0.0f), 1.0e-6f);
        assertEquals(0.2f, BedrockLightmapMath.skyFactor(0.5f, 0.0f, 0.0f), 1.0e-6f);
        assertEquals(0.75f, BedrockLightmapMath.skyFactor(0.0f, 1.0f, 0.0f), 1.0e-6f);
        assertEquals(0.0f, BedrockLightmapMath.sunrise(0.0f).alpha());
        assertTrue(BedrockLightmapMath.sunrise(0.25f).alpha() > 0.9f);
        assertEquals(1.0f, BedrockLightmapMath.sky(true, 6000, 1.0f, 1.0f).factor());
    }

    /**
     * Night vision runs at full strength for long effects and pulses in its last 200 ticks; in
     * lava it stretches the color toward its strongest channel.
     */
    @Test
    void nightVisionPulsesNearItsEndAndBrightensLava() {
        assertEquals(1.0f, BedrockLightmapMath.nightVision(-1));
        assertEquals(1.0f, BedrockLightmapMath.nightVision(201));
        // sin(7 * 0.2 * pi) is about -0.951.
        assertEquals(0.4147f, BedrockLightmapMath.nightVision(8), 1.0e-3f);
        final Vector4f lava = new Vector4f(0.5f, 0.25f, 0.0f, 1.0f);
        BedrockLightmapMath.lavaNightVision(lava, 1.0f);
        assertEquals(new Vector4f(1.0f, 0.5f, 0.0f, 1.0f), lava);
    }
}
