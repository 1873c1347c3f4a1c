/*
 * Tracks whether a plain NPC dialogue may still respond and lets at most one response out. The
 * scene's interactive nodes are collected once, by identity. activate and cancel both retire the
 * conversation before replying, so a button press followed by a cancel cannot both send.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.net.URI;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class BedrockNpcConversation {
    private final BedrockNpcScene scene;
    private final Set<NativeUiScene.Node> controls = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean retired;

    BedrockNpcConversation(final BedrockNpcScene scene) {
        this.scene = scene;
        collect(scene.root());
    }

    BedrockNpcScene scene() {
        return scene;
    }

    boolean current() {
        return !retired;
    }

    void retire() {
        retired = true;
    }

    boolean activate(final NativeUiScene.Node node, final IntConsumer response, final Consumer<URI> openLink) {
        if (retired || !controls.contains(node)) return false;
        // Links open without retiring, so the dialogue stays usable after a URL is opened. Nodes
        // with neither url nor action do nothing.
        if (node.has("url")) {
            openLink.accept(BedrockNpcScene.link(node));
            return false;
        }
        if (!node.has("action")) return false;
        retired = true;
        response.accept(node.action());
        return true;
    }

    void cancel(final IntConsumer response) {
        if (retired) return;
        retired = true;
        response.accept(-1);
    }

    private void collect(final NativeUiScene.Node node) {
        if (node.interactive()) controls.add(node);
        node.children().forEach(this::collect);
    }
}
