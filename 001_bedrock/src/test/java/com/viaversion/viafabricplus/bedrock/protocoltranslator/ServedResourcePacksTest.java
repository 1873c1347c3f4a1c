package com.viaversion.viafabricplus.bedrock.protocoltranslator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.common.hash.Hashing;
import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.http.ConvertedResourcePackCache;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServedResourcePacksTest {

    /**
     * The game's download of a pack the translator serves, as the HTTP mixin hands it on, finds
     * the pack stored under the hash it asks for; a download asking for another hash gets none.
     */
    @Test
    void servedPackIsStoredUnderTheRequestedHash(@TempDir final Path downloads) throws Exception {
        final byte[] zip = "served pack".getBytes(StandardCharsets.UTF_8);
        final ConvertedResourcePackCache.Pack pack = new ConvertedResourcePackCache().get("served-pack-test", () -> zip);
        final URL url = URI.create(ViaBedrock.startResourcePackServer().serve(pack)).toURL();

        final String other = Hashing.sha1().hashBytes(new byte[1]).toString();
        ServedResourcePacks.cache(downloads, url, other);
        assertFalse(Files.exists(downloads.resolve(other)));

        final String hash = Hashing.sha1().hashBytes(zip).toString();
        ServedResourcePacks.cache(downloads, url, hash);
        assertArrayEquals(zip, Files.readAllBytes(downloads.resolve(hash)));
    }
}
