/*
 * Checks that a server clearing its dialog closes the Bedrock form for the connection without
 * sending an answer. A session is opened, a UI context is published, and a form message is
 * received, which must put a NativeUiSceneScreen on screen. After clearDialog, the screen is gone,
 * and a later onClose must still send no click-action packet.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockFormClearDialogTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the translator join setup once for the whole class, before any session is opened.
        TranslatorJoins.start();
    }

    /**
     * The server clearing its dialog closes the form shown for the connection without an answer;
     * closing it afterwards stays silent too.
     */
    @Test
    void clearedFormClosesWithoutAnswering() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final Minecraft minecraft = Minecraft.getInstance();
        try {
            // The form message refers to a published context by this id, so publishing must come
            // before the message is received.
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            // Form id 7 with a single-button form, enough for the form to show as a scene screen.
            receive(session, NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(context, 7,
                    "{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"Pick\",\"buttons\":[{\"text\":\"Warp\"}]}"));
            final NativeUiSceneScreen screen = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
            BedrockNativeForms.clearDialog(minecraft.getConnection());
            assertNull(minecraft.gui.screen());
            // Closing the already cleared screen is the path that would answer the form, so it is
            // called on purpose here.
            screen.onClose();
            final List<ServerboundCustomClickActionPacket> answers = TranslatorJoins.sent(ServerboundCustomClickActionPacket.class);
            assertTrue(answers.isEmpty(), "answered: " + answers);
        } finally {
            BedrockUiContext.clear();
            minecraft.gui.setScreen(null);
            session.close();
        }
    }
}
