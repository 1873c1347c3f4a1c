package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The packs player equipment is drawn from: the built-in vanilla packs of the server's version
 * beneath the server's accepted packs, as one pack storage that stays the same object while the
 * accepted packs do.
 */
public final class BedrockEquipmentResources {
    private static ResourcePackStorage source;
    private static ResourcePackStorage packs;

    private BedrockEquipmentResources() {
    }

    /**
     * Null without accepted packs.
     */
    public static synchronized ResourcePackStorage get(final ResourcePackStorage accepted) throws IOException {
        if (accepted == null) return null;
        if (accepted != source) {
            final BedrockActorDependencies.Resolved resolved = BedrockActorDependencies.resolve(BedrockBuiltinAssets.load().library(), accepted);
            packs = ResourcePackStorage.nativeActors(resolved.layers(), accepted.getBaseGameVersion());
            source = accepted;
        }
        return packs;
    }
}
