package com.viaversion.viafabricplus.bedrock.render.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.FogState;
import org.junit.jupiter.api.Test;

class FogStackTest {
    private static final FogState.Distance DEFAULT_AIR = new FogState.Distance(0, 90, 0x000000, false);

    private static List<String> samples(final int desert) {
        final List<String> samples = new ArrayList<>();
        for (int i = 0; i < FogStack.BIOME_SAMPLES.length; i++) {
            samples.add(i < desert ? "minecraft:desert" : null);
        }
        return samples;
    }

    /**
     * A biome fog found at 9 of the 27 samples takes a third of the weight and the defaults the
     * rest; a server layer that defines the medium replaces both.
     */
    @Test
    void biomeFogBlendsWithTheDefaultsByHowManySamplesHaveIt() {
        final FogState.Layer desert = new FogState.Layer("desert", Map.of("air", new FogState.Distance(0, 30, 0xFF0000, false)));
        final FogState state = new FogState(List.of(), Map.of("minecraft:desert", desert), Map.of("air", DEFAULT_AIR));
        final FogSetting blended = FogStack.resolve(state, "air", samples(9), 128);
        assertEquals(70.0f, blended.end(), 1.0e-4f);
        assertEquals(1.0f / 3.0f, blended.red(), 1.0e-6f);

        final FogState layered = new FogState(List.of(new FogState.Layer("server", Map.of("air", new FogState.Distance(0.5f, 1.0f, 0x00FF00, true)))),
                Map.of("minecraft:desert", desert), Map.of("air", DEFAULT_AIR));
        final FogSetting server = FogStack.resolve(layered, "air", samples(9), 128);
        assertEquals(64.0f, server.start(), 1.0e-4f);
        assertEquals(128.0f, server.end(), 1.0e-4f);
        assertEquals(1.0f, server.green(), 1.0e-6f);

        assertNull(FogStack.resolve(state, "water", samples(9), 128));
    }

    /**
     * A transition with a middle point ramps over two segments weighted by its middle share and
     * never drops below its floor.
     */
    @Test
    void transitionShareRampsInTwoSegmentsAboveItsFloor() {
        final FogTransition transition = new FogTransition(FogTransition.NONE.initial(), 0.2f, 1, 0.5f, 3);
        assertEquals(0.75f, transition.share(2), 1.0e-6f);
        assertEquals(0.2f, transition.share(0), 1.0e-6f);
        assertEquals(1.0f, transition.share(5), 1.0e-6f);
    }
}
