package com.viaversion.viafabricplus.bedrock.screen.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;

class NativeUiSceneTest {

    private static NativeUiDimension dimension(final String value) {
        return NativeUiDimension.parse(new JsonPrimitive(value));
    }

    /**
     * A scene parses into its tree; a custom control needs a known renderer unless it is hidden,
     * and button actions make nodes interactive.
     */
    @Test
    void sceneParsesVisibleControlsOnlyWithKnownRenderers() {
        final String scene = """
                {"format":1,"root":{"type":"screen","children":[
                {"type":"button","name":"ok","action":3},
                {"type":"custom","renderer":"%s","visible":%s}]}}""";
        final NativeUiScene parsed = NativeUiScene.parse(scene.formatted("paper_doll_renderer", "false"), Set.of());
        assertEquals(3, parsed.root().children().getFirst().action());
        assertTrue(parsed.root().children().getFirst().interactive());
        NativeUiScene.parse(scene.formatted("paper_doll_renderer", "true"), Set.of("paper_doll_renderer"));
        assertThrows(IllegalArgumentException.class, () -> NativeUiScene.parse(scene.formatted("paper_doll_renderer", "true"), Set.of()));
        assertThrows(IllegalArgumentException.class, () -> NativeUiScene.parse("{\"format\":3,\"root\":{}}", Set.of()));
    }

    /**
     * Sizes are sums of unit terms resolved against the parent, children and siblings; terms
     * after the first need a sign.
     */
    @Test
    void dimensionsResolveTheirUnitTerms() {
        assertEquals(196.0f, dimension("100% - 4px").resolve(200, 0, 0, 0, 0, 0, 1), 1.0e-4f);
        assertEquals(40.0f, dimension("50%cm+10%c").resolve(0, 100, 60, 0, 0, 0, 1), 1.0e-4f);
        assertEquals(125.0f, dimension("100%").interpolate(dimension("50px"), 0.5f).resolve(200, 0, 0, 0, 0, 0, 1), 1.0e-4f);
        assertThrows(IllegalArgumentException.class, () -> dimension("50%10px"));
    }
}
