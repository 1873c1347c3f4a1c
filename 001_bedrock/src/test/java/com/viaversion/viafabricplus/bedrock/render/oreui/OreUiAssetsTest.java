/*
 * Checks that OreUiAssets.read accepts a zip only when it matches a manifest of its size and
 * SHA-256, and what it yields when it does. A match gives font faces, language texts and a
 * stylesheet that OreUiTheme turns into per-class values. Archives are built in memory from a map
 * of entry paths to text, and the manifest is computed from the final bytes.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

class OreUiAssetsTest {
    /**
     * The manifest file names this path, and the bundle stores the CSS under it.
     */
    private static final String STYLESHEET = "hbui/gameplay-ab12.css";

    /**
     * Writes one entry per map entry, in the map's iteration order, as UTF-8 bytes.
     */
    private static byte[] zip(final Map<String, String> files) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (final Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Size and hash are taken from the exact bytes passed in, so any later change to the array
     * breaks the match.
     */
    private static JsonObject manifest(final byte[] archive) throws Exception {
        final JsonObject manifest = new JsonObject();
        manifest.addProperty("format", 1);
        manifest.addProperty("version", "1.26.60.5");
        manifest.addProperty("size", archive.length);
        manifest.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive)));
        return manifest;
    }

    /**
     * A LinkedHashMap keeps the entries in insertion order, so oreui.json is written first and an
     * added path comes last.
     */
    private static Map<String, String> bundle(final String css) {
        final Map<String, String> files = new LinkedHashMap<>();
        files.put("oreui.json", """
                {"format":1,"version":"1.26.60.5","stylesheet":"%s",
                "fonts":[{"family":"Noto Sans","file":"hbui/fonts/noto.ttf","weight":400,"style":"normal","sdf":"default"}]}""".formatted(STYLESHEET));
        files.put("NOTICE.txt", "notice");
        files.put(STYLESHEET, css);
        files.put("hbui/fonts/noto.ttf", "font");
        files.put("texts/en_US.lang", "death.title=You Died!\t## comment\n");
        return files;
    }

    /**
     * A bundle that matches its manifest unpacks; its stylesheet gives the theme, where a persona
     * rule overrides the gameplay base and var() references resolve, and its texts fall back to
     * English.
     */
    @Test
    void bundleUnpacksIntoThemeFacesAndTexts() throws Exception {
        final byte[] archive = zip(bundle("""
                .gameplay { --accent: #11223380; --gap: 2rem; --edge: var(--gap); }
                @media (min-width: 10px) { .gameplay { --gap: 9rem; } }
                .menus .dark { --accent: rgb(255, 0, 0); }"""));
        final OreUiAssets assets = OreUiAssets.read(archive, manifest(archive));
        // Asking for a family the bundle lacks still lists the bundle's Noto Sans face at index 1.
        assertEquals("Noto Sans", assets.regularFaces("Missing", "de_DE").get(1).family());
        // The de_DE text falls back to en_US, and the text after the tab is not part of the value.
        assertEquals("You Died!", assets.text("de_DE", "death.title"));

        final OreUiTheme theme = OreUiTheme.of(assets.stylesheet());
        // #11223380 puts alpha last, and the color comes back as ARGB 0x80112233 with alpha first.
        assertEquals(0x80112233, theme.values().color("accent", 0));
        assertEquals(0xFFFF0000, theme.values("dark").color("accent", 0));
        // The dark rule does not set edge, so edge comes through var(--gap) from the gameplay
        // base.
        assertEquals(10.0f, theme.values("dark").length("edge", 0));
    }

    /**
     * A bundle that differs from its manifest, or that holds a path outside the known layout, is
     * refused before anything is used.
     */
    @Test
    void bundleThatDoesNotMatchItsIdentityIsRefused() throws Exception {
        final byte[] archive = zip(bundle(""));
        final JsonObject manifest = manifest(archive);
        // The manifest was computed before this byte flip, so the hash no longer matches.
        archive[archive.length - 1] ^= 1;
        assertThrows(IOException.class, () -> OreUiAssets.read(archive, manifest));

        final Map<String, String> files = bundle("");
        // The manifest below is computed for this archive, so only the path containing .. can
        // cause the refusal.
        files.put("hbui/../escape.txt", "x");
        final byte[] escaping = zip(files);
        assertThrows(IOException.class, () -> OreUiAssets.read(escaping, manifest(escaping)));
    }
}
