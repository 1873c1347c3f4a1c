/*
 * Filters a font's resource stack so that Bedrock-converted definitions of the vanilla default and
 * alt fonts drop out while Bedrock fonts are disabled.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public final class BedrockFontDefinitions {

    // Vanilla fonts whose converted resources are hidden while Bedrock fonts are disabled
    private static final Set<Identifier> REPLACED = Set.of(
        Identifier.withDefaultNamespace("default"),
        Identifier.withDefaultNamespace("alt")
    );

    private BedrockFontDefinitions() {
    }

    public static List<Resource> visible(final List<Resource> stack, final Identifier font, final boolean bedrockFonts) {
        // Otherwise the given list is returned as is; filtering yields a new unmodifiable list in
        // the original order.
        return !bedrockFonts && REPLACED.contains(font)
            ? stack.stream().filter(resource -> !converted(resource)).toList()
            : stack;
    }

    private static boolean converted(final Resource resource) {
        // A resource whose check throws counts as not converted and stays visible.
        try {
            return BedrockAcceptedResources.converted(resource.source());
        } catch (final IOException | RuntimeException invalid) {
            return false;
        }
    }

}
