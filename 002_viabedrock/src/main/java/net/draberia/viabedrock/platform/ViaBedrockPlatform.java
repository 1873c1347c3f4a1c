package net.draberia.viabedrock.platform;

import java.io.File;
import java.util.logging.Logger;

/**
 * What the host that runs the translation provides to it.
 */
public interface ViaBedrockPlatform {

    Logger getLogger();

    /**
     * The folder where server resource packs and their derived data are cached, or null if the
     * host keeps none.
     */
    File getServerPacksFolder();

}
