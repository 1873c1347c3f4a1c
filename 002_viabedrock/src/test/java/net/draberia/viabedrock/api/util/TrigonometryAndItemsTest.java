/*
 * Tests for Bedrock-style trigonometry and for comparing Java item slot maps. The angle functions
 * are checked against values taken directly from a 65536-step sine table and against each other.
 * The item maps are compared by slot key and by item content, not by object identity.
 */
package net.draberia.viabedrock.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TrigonometryAndItemsTest {

    @Test
    void anglesFollowTheBedrockSineTable() {
        // A quarter turn is 16384 table steps; the sine table holds sin(i * 2π / 65536).
        assertEquals((float) Math.sin(16383 * Math.PI * 2 / 65536), BedrockTrigonometry.sine((float) (Math.PI / 2)));
        assertEquals(BedrockTrigonometry.sine(0.3F), BedrockTrigonometry.cosine(0.3F - (float) (Math.PI / 2)), 2.0E-4F);
        // Yaw past 90 degrees counts backwards from -180, in table steps.
        assertEquals(BedrockTrigonometry.cameraStep(-260F), BedrockTrigonometry.interactYaw(100F));
        assertEquals(-16384 * 0.00549316405F, BedrockTrigonometry.cameraStep(-90F));
    }

    @Test
    void slotMapsMatchByItemContent() {
        final StructuredItem item = new StructuredItem(5, 2);
        // A copy with the same content matches, while a different second constructor argument or a
        // different slot key does not.
        assertTrue(JavaItems.same(Map.<Integer, Item>of(0, item), Map.<Integer, Item>of(0, item.copy())));
        assertFalse(JavaItems.same(Map.<Integer, Item>of(0, item), Map.<Integer, Item>of(0, new StructuredItem(5, 3))));
        assertFalse(JavaItems.same(Map.<Integer, Item>of(0, item), Map.<Integer, Item>of(1, item)));
    }

}
