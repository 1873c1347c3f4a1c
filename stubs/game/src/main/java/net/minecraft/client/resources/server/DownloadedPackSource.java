// Stand-in for the game's client class DownloadedPackSource (plain).
package net.minecraft.client.resources.server;

/**
 * Holds only the allow flag; the game's class also downloads and loads server packs.
 */
public class DownloadedPackSource {
    private static final int MAX_PACK_SIZE = 250 * 1024 * 1024;
    private final Runnable first = new Runnable() {
        @Override
        public void run() {
        }
    };
    private final Runnable second = new Runnable() {
        @Override
        public void run() {
        }
    };
    private final Runnable third = new Runnable() {
        @Override
        public void run() {
        }
    };
    private final Downloader downloader = new Downloader() {
        @Override
        public int download(final byte[] data) {
            final int limit = 250 * 1024 * 1024;
            return Math.min(data.length, limit);
        }
    };
    private boolean serverPacksAllowed;

    public void allowServerPacks() {
        this.serverPacksAllowed = true;
    }

    public boolean serverPacksAllowed() {
        return this.serverPacksAllowed;
    }

    private interface Downloader {
        int download(byte[] data);
    }
}
