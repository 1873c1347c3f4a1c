/*
 * Checks which controls NativeStructureEditorControls.shownIn reports for each structure mode. It
 * also checks how animationSeconds parses typed text, and that a StructureBlockSettings value
 * passes through StructureBlockSettingsPayload's codec unchanged.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.StructureBlockSettings;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.state.properties.StructureMode;
import org.junit.jupiter.api.Test;

class NativeStructureEditorTest {

    /**
     * Load mode shows the waterlog and animation controls, save mode the redstone mode; the
     * typed animation time goes to the translator in the settings payload.
     */
    @Test
    void loadModeSendsItsAnimationSettings() {
        assertEquals(Set.of(NativeStructureEditorControls.REMOVE_BLOCKS, NativeStructureEditorControls.WATERLOG_BLOCKS,
                NativeStructureEditorControls.ANIMATION_MODE, NativeStructureEditorControls.ANIMATION_TIME), NativeStructureEditorControls.shownIn(StructureMode.LOAD));
        assertEquals(Set.of(NativeStructureEditorControls.REMOVE_BLOCKS, NativeStructureEditorControls.REDSTONE_SAVE_MODE), NativeStructureEditorControls.shownIn(StructureMode.SAVE));
        // DATA mode shows none of these controls.
        assertEquals(Set.of(), NativeStructureEditorControls.shownIn(StructureMode.DATA));

        final StructureBlockSettings settings = new StructureBlockSettings(new BlockPosition(4, 70, -9), true, 0, 2,
                NativeStructureEditorControls.animationSeconds("1.5"), true);
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        StructureBlockSettingsPayload.CODEC.encode(buffer, new StructureBlockSettingsPayload(settings));
        // The decoded settings must equal the originals, so the codec must keep each compared
        // field, including the negative z of -9.
        assertEquals(settings, StructureBlockSettingsPayload.CODEC.decode(buffer).settings());
    }

    @Test
    void animationTimeRejectsNegativeAndNonNumbers() {
        // Each of a negative number, NaN and non-numeric text gives null; NaN is tested on its own
        // because Java's floating-point parsing accepts that text.
        assertNull(NativeStructureEditorControls.animationSeconds("-1"));
        assertNull(NativeStructureEditorControls.animationSeconds("NaN"));
        assertNull(NativeStructureEditorControls.animationSeconds("soon"));
    }
}
