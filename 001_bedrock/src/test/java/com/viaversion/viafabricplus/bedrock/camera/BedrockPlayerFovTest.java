package com.viaversion.viafabricplus.bedrock.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BedrockPlayerFovTest {

    /**
     * Sprinting widens the view; slowness alone leaves it as it is; a fully drawn bow narrows it
     * by 15%; a scope and disabled effects override everything else.
     */
    @Test
    void speedWidensButSlownessDoesNot() {
        assertEquals(1.15F, BedrockPlayerFov.modifier(true, false, 0.13F, 0.1F, -1, 1.0F, false, 0, false), 1.0e-6F);
        assertEquals(1.0F, BedrockPlayerFov.modifier(true, false, 0.085F, 0.1F, 0, 1.0F, false, 0, false), 1.0e-6F);
        assertEquals(0.85F, BedrockPlayerFov.modifier(true, false, 0.1F, 0.1F, -1, 1.0F, true, 40, false), 1.0e-6F);
        assertEquals(0.1F, BedrockPlayerFov.modifier(false, true, 0.3F, 0.1F, -1, 2.0F, false, 0, true));
        assertEquals(1.0F, BedrockPlayerFov.modifier(false, true, 0.3F, 0.1F, -1, 2.0F, false, 0, false));
    }
}
