// Stand-in for the game's class net.minecraft.util.HttpUtil (target of a mixin on its download method).
package net.minecraft.util;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;

public final class HttpUtil {
    private HttpUtil() {
    }

    public static Path downloadFile(final Path targetDir, final URL url, final Map<String, String> headers, final HashFunction hashFunction,
                                    final HashCode requestedHash, final int maxSize, final Proxy proxy, final DownloadProgressListener listener) {
        // Always throws, where the game downloads the file into targetDir and checks its hash.
        throw new IllegalStateException("No downloads in the stand-in: " + url);
    }

    public interface DownloadProgressListener {
    }
}
