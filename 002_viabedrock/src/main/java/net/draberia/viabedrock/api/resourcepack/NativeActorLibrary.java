/*
 * Builds per-pack resource layers. Each Layer keeps the pack's full file map and a filtered view:
 * root-level resource files, with the selected subpack's files laid over them after their
 * "subpacks/<name>/" prefix is stripped. resources builds layers from live packs, while
 * decodePacks rebuilds them from verified zip archives with CRC and size checks. effects then
 * narrows the layers to sound, text, particle, render controller and image files through
 * NativeResourceArchive.select.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.content.SubpackContent;

/**
 * Per-pack resource layers with server provenance and subpack selection.
 */
public final class NativeActorLibrary {

    /**
     * Matches the 4096-entry cap that BedrockResourcePackPayloads.prepare applies to the index.
     */
    private static final int MAX_PACKS = 4096;

    public static List<Layer> resources(final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server) throws IOException {
        final List<ResourcePack> packs = List.copyOf(bottomToTop);
        // The loop pairs sources.get(index) with packs.get(index), so it relies on select
        // returning one map per input, in input order.
        final List<java.util.Map<String, byte[]>> sources = NativeResourceArchive.select(packs.stream().map(pack -> source(pack.content())).toList(), path -> true, List.of(), List.of(""));
        final List<Layer> layers = new ArrayList<>(packs.size());
        for (int index = 0; index < packs.size(); index++) {
            final ResourcePack pack = packs.get(index);
            layers.add(layer(server.test(pack), sources.get(index), selection(pack.content())));
        }
        return List.copyOf(layers);
    }

    static Content source(final Content content) {
        // A SubpackContent is unwrapped to its full source, so the "subpacks/" trees stay
        // available for layer() to overlay.
        return content instanceof SubpackContent selected ? selected.source() : content;
    }

    static String selection(final Content content) throws IOException {
        final String selection = content instanceof SubpackContent selected ? selected.selectedSubpack() : "";
        validateSelection(selection);
        return selection;
    }

    private static void validateSelection(final String selection) throws IOException {
        if (!selection.isEmpty()) {
            NativeResourceArchive.validatePath(selection, path -> true);
        }
    }

    /**
     * When nothing is selected and every path is already a root resource, the same map is passed
     * as both view and source, and the Layer constructor then copies it only once. Otherwise root
     * resources are added first and subpack files second; because put replaces, a subpack file
     * overrides a root file at the same path. For example, with selection "high",
     * "subpacks/high/textures/a.png" replaces "textures/a.png".
     */
    static Layer layer(final boolean server, final java.util.Map<String, byte[]> source, final String selection) throws IOException {
        validateSelection(selection);
        if (selection.isEmpty() && source.keySet().stream().allMatch(path -> !path.startsWith("subpacks/") && resource(path))) {
            return new Layer(server, source, source, selection);
        }
        final var effective = new java.util.LinkedHashMap<String, byte[]>();
        source.forEach((path, bytes) -> {
            if (!path.startsWith("subpacks/") && resource(path)) {
                effective.put(path, bytes);
            }
        });
        if (!selection.isEmpty()) {
            final String prefix = "subpacks/" + selection + '/';
            source.forEach((path, bytes) -> {
                // The resource filter is applied to the stripped path, so subpack files pass under
                // the same rules as root files.
                if (path.startsWith(prefix) && resource(path.substring(prefix.length()))) {
                    effective.put(path.substring(prefix.length()), bytes);
                }
            });
        }
        return new Layer(server, effective, source, selection);
    }

    /**
     * Selects effect metadata and media from the resources of all layers.
     */
    public static List<java.util.Map<String, byte[]>> effects(final List<Layer> layers) throws IOException {
        final List<Content> packs = new ArrayList<>(layers.size());
        for (final Layer layer : layers) {
            // Each layer's view is wrapped as content, so select treats it like a pack.
            final InMemoryContent content = new InMemoryContent();
            layer.resources().forEach(content::put);
            packs.add(content);
        }
        return NativeResourceArchive.select(packs, NativeActorLibrary::effectResource, List.of("sounds.json"), List.of(".json", ".png", ".tga", ".ogg", ".fsb", ".wav", ".lang"));
    }

    /**
     * && binds tighter than ||, so ".png" and ".tga" match at any depth. For example,
     * "sounds/x.ogg" and "blocks/a.png" pass, while "entity/a.json" does not.
     */
    private static boolean effectResource(final String path) {
        return path.equals("sounds.json")
                || path.startsWith("sounds/") && (path.endsWith(".json") || path.endsWith(".ogg") || path.endsWith(".fsb") || path.endsWith(".wav"))
                || path.startsWith("texts/") && path.endsWith(".lang")
                || path.endsWith(".json") && (path.startsWith("particles/") || path.startsWith("render_controllers/"))
                || path.endsWith(".png") || path.endsWith(".tga");
    }

    static List<Layer> decodePacks(final List<PackedLayer> packs) throws IOException {
        if (packs.size() > MAX_PACKS) {
            throw new IOException("Too many native source packs");
        }
        final List<Layer> layers = new ArrayList<>(packs.size());
        for (final PackedLayer pack : packs) {
            final byte[] archive = pack.archive();
            // Each archive is checked both as a whole and entry by entry, since decode may receive
            // archives built outside export.
            NativeResourceArchive.validateSourceDirectory(archive);
            final java.util.Map<String, byte[]> source = new java.util.LinkedHashMap<>();
            try (final org.apache.commons.compress.utils.SeekableInMemoryByteChannel channel = new org.apache.commons.compress.utils.SeekableInMemoryByteChannel(archive);
                 final org.apache.commons.compress.archivers.zip.ZipFile zip = org.apache.commons.compress.archivers.zip.ZipFile.builder().setSeekableByteChannel(channel).get()) {
                final java.util.Enumeration<org.apache.commons.compress.archivers.zip.ZipArchiveEntry> entries = zip.getEntriesInPhysicalOrder();
                while (entries.hasMoreElements()) {
                    final org.apache.commons.compress.archivers.zip.ZipArchiveEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Backslashes become slashes and repeated slashes collapse, so "a\\b//c.png"
                    // becomes "a/b/c.png". Names that normalize to the same path keep the later
                    // entry, because put replaces.
                    final String path = entry.getName().replace('\\', '/').replaceAll("/{2,}", "/");
                    NativeResourceArchive.validatePath(path, candidate -> true);
                    // A size of -1 means the archive does not record it, so such an entry is
                    // rejected along with any over the per-file limit.
                    if (entry.getSize() < 0 || entry.getSize() > NativeResourceArchive.MAX_FILE_BYTES) {
                        throw new IOException("Invalid native source file size");
                    }
                    try (final java.util.zip.CheckedInputStream input = new java.util.zip.CheckedInputStream(zip.getInputStream(entry), new java.util.zip.CRC32())) {
                        // One byte past the recorded size is read so that longer data fails the
                        // length test; the CRC is compared only after the stream has been read.
                        final byte[] bytes = input.readNBytes((int) entry.getSize() + 1);
                        if (bytes.length != entry.getSize() || input.getChecksum().getValue() != entry.getCrc()) {
                            throw new IOException("Corrupt native source file");
                        }
                        source.put(path, bytes);
                    }
                }
            }
            // The manifest must sit at the archive root; manifests found only inside a subpack do
            // not count.
            if (!source.containsKey("manifest.json") && !source.containsKey("pack_manifest.json")) {
                throw new IOException("Missing native source manifest");
            }
            layers.add(layer(pack.server(), source, pack.selectedSubpack()));
        }
        return List.copyOf(layers);
    }

    /**
     * Decides what the view keeps. For example, "textures/a.jpg" and "entity/x.json" are kept,
     * while "scripts/x.js" and "textures/a.material" are not.
     */
    private static boolean resource(final String path) {
        if (path.equals("manifest.json") || path.equals("pack_manifest.json") || path.equals("sounds.json")
                || path.endsWith(".png") || path.endsWith(".tga") || path.endsWith(".jpg")
                || path.startsWith("sounds/") && (path.endsWith(".ogg") || path.endsWith(".fsb") || path.endsWith(".wav"))) {
            return true;
        }
        if (path.startsWith("texts/") && path.endsWith(".lang") || path.startsWith("materials/") && path.endsWith(".material")) {
            return true;
        }
        return path.endsWith(".json") && List.of("entity/", "attachables/", "models/", "animations/", "animation_controllers/", "render_controllers/", "particles/", "sounds/", "textures/", "items/").stream().anyMatch(path::startsWith);
    }

    private NativeActorLibrary() {
    }

    /**
     * The constructor rejects a null version and replaces layers with an unmodifiable copy.
     */
    public record Archive(BaseGameVersion version, List<Layer> layers) {

        public Archive {
            Objects.requireNonNull(version);
            layers = List.copyOf(layers);
        }

    }

    /**
     * resources is the filtered view, sourceResources is the full archive, and selectedSubpack is
     * "" when no subpack is chosen.
     */
    public record Layer(boolean server, java.util.Map<String, byte[]> resources, java.util.Map<String, byte[]> sourceResources, String selectedSubpack) {

        public Layer(final boolean server, final java.util.Map<String, byte[]> resources) {
            this(server, resources, resources, "");
        }

        public Layer {
            // Identity is checked before copying, so a layer built with one shared map keeps a
            // single shared copy. Map.copyOf rejects null keys and values, and it does not copy
            // the byte arrays.
            final boolean sameView = resources == sourceResources;
            resources = java.util.Map.copyOf(resources);
            sourceResources = sameView ? resources : java.util.Map.copyOf(sourceResources);
        }

        /**
         * Rebuilds a view the same way layer() does, but with the caller's filter in place of
         * resource(); the result is a new mutable map.
         */
        public java.util.Map<String, byte[]> selectedFiles(final Predicate<String> include) {
            final var result = new java.util.LinkedHashMap<String, byte[]>();
            sourceResources.forEach((path, bytes) -> {
                if (!path.startsWith("subpacks/") && include.test(path)) {
                    result.put(path, bytes);
                }
            });
            if (!selectedSubpack.isEmpty()) {
                final String prefix = "subpacks/" + selectedSubpack + '/';
                sourceResources.forEach((path, bytes) -> {
                    if (path.startsWith(prefix) && include.test(path.substring(prefix.length()))) {
                        result.put(path.substring(prefix.length()), bytes);
                    }
                });
            }
            return result;
        }

    }

    /**
     * Carries an archive whose size and SHA-256 prepare has checked against the index.
     */
    record PackedLayer(boolean server, String selectedSubpack, byte[] archive) {
    }

}
