package com.viaversion.viafabricplus.bedrock.render;

import java.util.Collection;

/**
 * Whether an actor can be seen through blocks: one of its materials skips the depth test.
 */
public final class BedrockActorOcclusion {
    private BedrockActorOcclusion() {
    }

    /** Unknown material names don't count. */
    public static boolean ignoresOcclusion(final Collection<String> materials, final BedrockActorMaterialDefinitions definitions) {
        for (final String name : materials) {
            if (definitions.material(name).map(material -> !material.depth().test()).orElse(false)) return true;
        }
        return false;
    }
}
