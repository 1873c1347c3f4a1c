package com.viaversion.viafabricplus.bedrock.screen.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import org.junit.jupiter.api.Test;

class BedrockNpcDialogueTest {

    private static String scene(final String responseId, final String buttons) {
        return """
                {"format":1,"response_id":"%s","conversation":{"title":"Bob"},
                "root":{"type":"screen","children":[%s]}}""".formatted(responseId, buttons);
    }

    /**
     * A dialogue scene parses into its controls: a link opens and leaves the dialogue open, a
     * button answers with its index once, and nothing answers after that, not even an exit.
     */
    @Test
    void dialogueAnswersOnceWithTheChosenButton() {
        final BedrockNpcScene scene = BedrockNpcScene.parse("npc:1", scene("npc:1",
                "{\"type\":\"button\",\"name\":\"talk\",\"action\":2},{\"type\":\"button\",\"name\":\"site\",\"url\":\"https://example.com/npc\"}"), "editor");
        assertEquals("Bob", scene.title());
        assertNull(scene.editorSource());
        final NativeUiScene.Node talk = scene.root().children().get(0);
        final NativeUiScene.Node site = scene.root().children().get(1);

        final BedrockNpcConversation conversation = new BedrockNpcConversation(scene);
        final List<Integer> responses = new ArrayList<>();
        final List<URI> links = new ArrayList<>();
        assertFalse(conversation.activate(site, responses::add, links::add));
        assertEquals(List.of(URI.create("https://example.com/npc")), links);
        assertTrue(conversation.activate(talk, responses::add, links::add));
        assertFalse(conversation.activate(talk, responses::add, links::add));
        conversation.cancel(responses::add);
        assertEquals(List.of(2), responses);
    }

    /**
     * A scene for another response id, a link that is not http(s), or a response index past 255
     * is refused as a whole.
     */
    @Test
    void scenesWithForeignIdentityLinksOrIndicesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> BedrockNpcScene.parse("npc:1", scene("npc:2", ""), null));
        assertThrows(IllegalArgumentException.class, () -> BedrockNpcScene.parse("npc:1", scene("npc:1", "{\"type\":\"button\",\"url\":\"file:///etc/passwd\"}"), null));
        assertThrows(IllegalArgumentException.class, () -> BedrockNpcScene.parse("npc:1", scene("npc:1", "{\"type\":\"button\",\"action\":256}"), null));
    }
}
