package net.draberia.viabedrock.platform;

/**
 * The settings of the translation.
 */
public class ViaBedrockConfig {

    private final PackCacheMode packCacheMode;

    public ViaBedrockConfig(final PackCacheMode packCacheMode) {
        this.packCacheMode = packCacheMode;
    }

    public PackCacheMode getPackCacheMode() {
        return this.packCacheMode;
    }

    /**
     * Where data compiled from server resource packs is kept between joins.
     */
    public enum PackCacheMode {
        DISABLED,
        MEMORY,
        DISK
    }

}
