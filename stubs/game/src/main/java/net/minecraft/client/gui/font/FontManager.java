// Stand-in for the game's client class FontManager (plain).
package net.minecraft.client.gui.font;

import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class FontManager {
    private static List<Resource> loadResourceStack(final List<Resource> stack, final Identifier font) {
        return stack;
    }
}
