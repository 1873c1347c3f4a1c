/*
 * Decides which extra structure-block editor controls appear for a given mode, and checks the text
 * typed as an animation time.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.world.level.block.state.properties.StructureMode;

public enum NativeStructureEditorControls {
    REMOVE_BLOCKS,
    REDSTONE_SAVE_MODE,
    WATERLOG_BLOCKS,
    ANIMATION_MODE,
    ANIMATION_TIME;

    public static Set<NativeStructureEditorControls> shownIn(final StructureMode mode) {
        // SAVE shows two controls, LOAD four, and CORNER and DATA none. The switch expression has
        // no default, so adding a mode breaks compilation instead of silently falling through.
        return switch (mode) {
            case SAVE -> EnumSet.of(REMOVE_BLOCKS, REDSTONE_SAVE_MODE);
            case LOAD -> EnumSet.of(REMOVE_BLOCKS, WATERLOG_BLOCKS, ANIMATION_MODE, ANIMATION_TIME);
            case CORNER, DATA -> EnumSet.noneOf(NativeStructureEditorControls.class);
        };
    }

    /**
     * Returns null instead of throwing. For example, "1.5" gives 1.5 and "0" gives 0, while "abc",
     * "-2", "NaN" and "Infinity" all give null.
     */
    public static Float animationSeconds(final String text) {
        try {
            final float seconds = Float.parseFloat(text);
            return Float.isFinite(seconds) && seconds >= 0.0F ? seconds : null;
        } catch (final NumberFormatException invalid) {
            return null;
        }
    }
}
