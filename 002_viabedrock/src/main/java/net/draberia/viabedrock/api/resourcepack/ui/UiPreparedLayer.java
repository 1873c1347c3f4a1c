package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The part of loading a layer that needs no program state, so it can run on a worker: UI documents
 * are parsed (comments allowed), their omitted array values dropped and written back as plain
 * JSON; textures whose PNG header declares unsupported dimensions are left out. It only reads its
 * inputs.
 */
final class UiPreparedLayer {

    static final int MAX_DOCUMENT_BYTES = 6 << 20;

    private UiPreparedLayer() {
    }

    static Prepared load(final Map<String, byte[]> files, final Map<String, byte[]> textures) {
        final Map<String, byte[]> documents = new LinkedHashMap<>();
        files.forEach((path, bytes) -> {
            if (!path.startsWith("ui/") || !path.endsWith(".json") || !JsonUiProgram.safePath(path)) return;
            try {
                final JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) return;
                JsonUiProgram.withoutOmittedArrayValues(parsed);
                final byte[] document = parsed.toString().getBytes(StandardCharsets.UTF_8);
                if (document.length <= MAX_DOCUMENT_BYTES) documents.put(path, document);
            } catch (final RuntimeException malformed) {
                // A malformed document is skipped on its own.
            }
        });
        return new Prepared(Collections.unmodifiableMap(documents), textures(textures));
    }

    static Map<String, byte[]> textures(final Map<String, byte[]> textures) {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        textures.forEach((path, bytes) -> {
            if (UiTextures.texture(path) && (!path.endsWith(".png") || supportedPng(bytes))) result.put(path, bytes);
        });
        return Collections.unmodifiableMap(result);
    }

    /**
     * Reads the width and height of the IHDR chunk; bytes that are no PNG pass, so the client
     * decides about them.
     */
    private static boolean supportedPng(final byte[] bytes) {
        if (bytes.length < 24 || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P') return true;
        final ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        return UiTextureLimits.supportsDimensions(header.getInt(16), header.getInt(20));
    }

    record Prepared(Map<String, byte[]> documents, Map<String, byte[]> textures) {
    }
}
