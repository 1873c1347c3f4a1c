/*
 * Parses and validates a native NPC scene from its JSON text. parse checks that the document's
 * response_id matches the expected identifier and builds the node tree through NativeUiScene with
 * the allowed renderer names. It then rejects action indices outside -1 to 255 and nodes that
 * combine a URL with an action. The editor source is kept only when the document's format is 2;
 * any other format yields a plain dialogue.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.net.URI;
import java.util.Set;

record BedrockNpcScene(String identifier, String title, NativeUiScene.Node root, String editorSource) {
    BedrockNpcScene(final String identifier, final String title, final NativeUiScene.Node root) {
        this(identifier, title, root, null);
    }

    /**
     * Renderer names an NPC scene may use, shared with the controller's visible-control
     * validation.
     */
    static final Set<String> RENDERERS = Set.of(
            "hover_text_renderer", "actor_portrait_renderer", "live_horse_renderer", "live_player_renderer");

    static BedrockNpcScene parse(final String identifier, final String scene, final String editorSource) {
        final JsonObject document = JsonParser.parseString(scene).getAsJsonObject();
        // A missing response_id, conversation, title or format makes the lookups throw a
        // RuntimeException, which accept treats as an invalid scene.
        if (!identifier.equals(document.get("response_id").getAsString())) {
            throw new IllegalArgumentException("Native NPC response identity does not match its scene");
        }
        final var root = NativeUiScene.parse(scene, RENDERERS).root();
        validate(root);
        return new BedrockNpcScene(
                identifier,
                document.getAsJsonObject("conversation").get("title").getAsString(),
                root,
                document.get("format").getAsInt() == 2 ? editorSource : null);
    }

    private static void validate(final NativeUiScene.Node node) {
        // Action -1 (exit) through 255 pass; for example -2 or 256 reject the whole scene.
        if (node.has("action") && (node.action() < -1 || node.action() >= 256)) {
            throw new IllegalArgumentException("Invalid native NPC response index");
        }
        if (node.has("url")) {
            // link is called here only for its check: an invalid URL throws and rejects the scene
            // before any click.
            link(node);
            if (node.has("action")) {
                throw new IllegalArgumentException("NPC URL also has a command response");
            }
        }
        for (final var child : node.children()) validate(child);
    }

    // Only absolute http(s) links with a host may be opened
    static URI link(final NativeUiScene.Node node) {
        // Malformed URL text makes URI.create throw IllegalArgumentException as well.
        final var uri = URI.create(node.string("url", ""));
        if (uri.getHost() != null && ("https".equalsIgnoreCase(uri.getScheme())
                || "http".equalsIgnoreCase(uri.getScheme()))) return uri;
        throw new IllegalArgumentException("Invalid native NPC link");
    }
}
