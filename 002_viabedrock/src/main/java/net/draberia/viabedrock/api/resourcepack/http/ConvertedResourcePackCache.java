package net.draberia.viabedrock.api.resourcepack.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.platform.ViaBedrockConfig;

/**
 * The Java packs converted from Bedrock pack stacks, kept by what they were made from, so a server
 * joined again is not converted again. In DISK cache mode the packs are files in the server packs
 * folder, else they are held in memory (the last few only).
 */
public final class ConvertedResourcePackCache {

    /**
     * Raised whenever the conversion changes, so packs converted before are made anew.
     */
    private static final int FORMAT = 1;
    private static final int MEMORY_PACKS = 4;

    private final Map<String, Pack> packs = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Pack> eldest) {
            return this.size() > MEMORY_PACKS;
        }
    };

    /**
     * The SHA-256 over every path and file of the packs, bottom to top.
     */
    public static String fingerprint(final Collection<ResourcePack> bottomToTop) {
        final MessageDigest digest = sha("SHA-256");
        update(digest, "viabedrock-packs");
        for (final ResourcePack pack : bottomToTop) {
            final Collection<String> paths = pack.content().getFilesDeep("", "");
            update(digest, Integer.toString(paths.size()));
            for (final String path : paths) {
                update(digest, path);
                digest.update(sha("SHA-256").digest(pack.content().get(path)));
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The pack made from the inputs that the key stands for, converted now unless it is cached.
     *
     * @param key     a hash of everything the conversion reads
     * @param convert makes the pack's zip
     */
    public synchronized Pack get(final String key, final Supplier<byte[]> convert) {
        final MessageDigest digest = sha("SHA-256");
        update(digest, Integer.toString(FORMAT));
        update(digest, key);
        final String id = HexFormat.of().formatHex(digest.digest());
        final Path folder = folder();
        try {
            if (folder != null) {
                final Path file = folder.resolve(id + ".zip");
                if (Files.isRegularFile(file)) {
                    return new Pack(id, HexFormat.of().formatHex(sha("SHA-1").digest(Files.readAllBytes(file))), Files.size(file), null, file);
                }
                final byte[] zip = convert.get();
                Files.createDirectories(folder);
                final Path temporary = Files.createTempFile(folder, id, ".tmp");
                try {
                    Files.write(temporary, zip);
                    Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    Files.deleteIfExists(temporary);
                }
                return new Pack(id, HexFormat.of().formatHex(sha("SHA-1").digest(zip)), zip.length, null, file);
            }
            Pack pack = this.packs.get(id);
            if (pack == null) {
                final byte[] zip = convert.get();
                pack = new Pack(id, HexFormat.of().formatHex(sha("SHA-1").digest(zip)), zip.length, zip, null);
                this.packs.put(id, pack);
            }
            return pack;
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path folder() {
        final ViaBedrockConfig config = ViaBedrock.getConfig();
        if (config == null || config.getPackCacheMode() != ViaBedrockConfig.PackCacheMode.DISK
            || ViaBedrock.getPlatform() == null || ViaBedrock.getPlatform().getServerPacksFolder() == null) {
            return null;
        }
        return ViaBedrock.getPlatform().getServerPacksFolder().toPath().resolve("converted");
    }

    private static void update(final MessageDigest digest, final String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static MessageDigest sha(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A converted pack: in memory (bytes) or a file (path, bytes null), with the SHA-1 the Java
     * client checks.
     */
    public record Pack(String id, String sha1, long size, byte[] bytes, Path path) {
    }

}
