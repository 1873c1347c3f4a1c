// Stand-in for the game's class net.minecraft.world.item.crafting.display.SlotDisplayContext.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
    public static final ContextKey<Level> LEVEL = new ContextKey<>("level");

    private SlotDisplayContext() {
    }

    public static ContextMap fromLevel(final Level level) {
        // Only the level goes into the map here; the game's version also adds the level's fuel
        // values and registries.
        return new ContextMap.Builder().withParameter(LEVEL, level).create();
    }
}
