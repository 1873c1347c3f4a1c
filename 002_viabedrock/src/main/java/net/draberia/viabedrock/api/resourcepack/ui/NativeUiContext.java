/*
 * Fingerprints the native UI context and defines the message that confirms it. token hashes fixed
 * identifiers, the built-in UI identity and a sources key into 64 lowercase hex digits. program
 * builds a JsonUiProgram from layered packs, keeping only UI-related files and marking the server
 * layers. Confirmation carries a generation and a token in a size-limited binary form; generation
 * 0 with an empty token stands for a withdrawal.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;

public final class NativeUiContext {

    public static final String CHANNEL = "viabedrock:native_ui_context_v1";
    private static final int FORMAT = 1;
    /**
     * Matches exactly the output length and lowercase form of HexFormat.of() on a SHA-256 digest.
     */
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{64}");

    private NativeUiContext() {
    }

    // SHA-256 over the format, protocol, build, built-in UI identity and sources, each part NUL-terminated
    public static String token(final String sourcesKey) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final String part : List.of("viabedrock-ui-context",
                Integer.toString(FORMAT), Integer.toString(2225), "git-ViaBedrock-0.0.32-StackAnvil:2cb96c38",
                JsonUiProgram.builtinIdentity(), sourcesKey)) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
                // The NUL byte after each part keeps the boundaries apart, so "ab","c" and
                // "a","bc" give different digests.
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (final NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Pack order follows the layer order from bottom to top. Server packs are tracked by reference
     * identity rather than equals, so the membership test passed to JsonUiProgram matches only
     * these exact instances. Texts are translated from the same packs.
     */
    public static JsonUiProgram program(final List<NativeActorLibrary.Layer> bottomToTop) {
        final List<ResourcePack> packs = new ArrayList<>(bottomToTop.size());
        final Set<ResourcePack> servers = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final NativeActorLibrary.Layer layer : bottomToTop) {
            final InMemoryContent content = new InMemoryContent();
            // Each layer gets its own in-memory content that holds only the files accepted by
            // programFile.
            layer.selectedFiles(NativeUiContext::programFile).forEach(content::put);
            final ResourcePack pack = new ResourcePack(content);
            packs.add(pack);
            if (layer.server()) {
                servers.add(pack);
            }
        }
        final TextDefinitions texts = new TextDefinitions(packs);
        return new JsonUiProgram(packs, servers::contains, texts::translate);
    }

    private static boolean programFile(final String path) {
        // Keeps the manifests, everything under ui/, textures/ and font/, and the en_US language
        // file only; other language files are left out.
        return path.equals("manifest.json") || path.equals("pack_manifest.json")
            || path.startsWith("ui/") || path.startsWith("textures/") || path.startsWith("font/")
            || path.equals("texts/en_US.lang");
    }

    public record Confirmation(int generation, String token) {
        public static final Type<Confirmation> TYPE = new Type<>(Confirmation.class) {
            @Override
            public Confirmation read(final ByteBuf buffer) {
                // The size limit is checked before any field is read, then the format and the
                // fixed protocol value must both match.
                if (buffer.readableBytes() > 128 || Types.VAR_INT.readPrimitive(buffer) != FORMAT
                    || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported native UI context");
                }
                final int generation = Types.VAR_INT.readPrimitive(buffer);
                final int length = Types.VAR_INT.readPrimitive(buffer);
                // The token length must be 0 or 64 and must use up exactly the rest of the buffer;
                // a withdrawal, for example, ends right after a length of 0. The constructor then
                // checks the generation against the token.
                if (length != 0 && length != 64 || buffer.readableBytes() != length) {
                    throw new IllegalArgumentException("Invalid native UI context token");
                }
                return new Confirmation(generation, buffer.readCharSequence(length, StandardCharsets.US_ASCII).toString());
            }

            @Override
            public void write(final ByteBuf buffer, final Confirmation value) {
                Types.VAR_INT.writePrimitive(buffer, FORMAT);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                Types.VAR_INT.writePrimitive(buffer, value.generation);
                // The length written is the character count, which equals the byte count because
                // the token is ASCII.
                Types.VAR_INT.writePrimitive(buffer, value.token.length());
                buffer.writeCharSequence(value.token, StandardCharsets.US_ASCII);
            }
        };

        /**
         * A negative generation or a null token is rejected. Generation 0 requires an empty token,
         * and any positive generation requires a token that matches TOKEN.
         */
        public Confirmation {
            if (generation < 0 || token == null
                || (generation == 0 ? !token.isEmpty() : !TOKEN.matcher(token).matches())) {
                throw new IllegalArgumentException("Invalid native UI context");
            }
        }

        /**
         * Generation 0 with an empty token is the only pairing the constructor accepts for
         * generation 0.
         */
        public static Confirmation withdrawal() {
            return new Confirmation(0, "");
        }
    }
}
