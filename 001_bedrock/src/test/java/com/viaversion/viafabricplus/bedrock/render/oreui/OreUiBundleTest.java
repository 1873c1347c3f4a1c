/*
 * Loads the bundled OreUI assets, which must hold at least one face, and decodes the first GIF
 * image among them. It checks that the first frame has one ARGB value per pixel and that looking
 * up a frame by time wraps around after the total of all frame delays.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class OreUiBundleTest {
    /**
     * The built-in OreUI bundle matches its manifest and unpacks, and its progress animation
     * decodes into whole frames that loop.
     */
    @Test
    void builtInBundleLoadsWithItsAnimation() throws Exception {
        final OreUiAssets assets = OreUiAssets.bundled();
        assertFalse(assets.faces().isEmpty());
        final String gif = assets.images().stream().filter(name -> name.endsWith(".gif")).findFirst().orElseThrow();
        final OreUiAnimation animation = OreUiAnimation.decode(assets.image(gif));
        assertEquals(animation.width() * animation.height(), animation.frames().getFirst().argb().length);
        final long loop = animation.frames().stream().mapToLong(OreUiAnimation.Frame::delay).sum();
        // The loop length is the sum of every frame's delay, so the times 1 and loop + 1 must
        // return the identical Frame object.
        assertSame(animation.frame(1), animation.frame(loop + 1));
    }
}
