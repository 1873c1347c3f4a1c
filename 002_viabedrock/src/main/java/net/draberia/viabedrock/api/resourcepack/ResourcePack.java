package net.draberia.viabedrock.api.resourcepack;

import net.draberia.viabedrock.api.resourcepack.content.Content;

/**
 * One Bedrock resource pack: its files. Two packs are the same only if they are the same object.
 */
public final class ResourcePack {

    private final Content content;

    public ResourcePack(final Content content) {
        this.content = content;
    }

    public Content content() {
        return this.content;
    }

}
