package com.viaversion.viafabricplus.bedrock.screen.form;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import io.netty.channel.embedded.EmbeddedChannel;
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
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            receive(session, NativeFormMessage.CHANNEL, NativeFormMessage.TYPE, new NativeFormMessage(context, 7,
                    "{\"type\":\"form\",\"title\":\"Menu\",\"content\":\"Pick\",\"buttons\":[{\"text\":\"Warp\"}]}"));
            final NativeUiSceneScreen screen = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
            BedrockNativeForms.clearDialog(minecraft.getConnection());
            assertNull(minecraft.gui.screen());
            screen.onClose();
            final EmbeddedChannel channel = (EmbeddedChannel) minecraft.getConnection().getConnection().channel();
            for (Object sent; (sent = channel.readOutbound()) != null; ) {
                assertFalse(sent instanceof ServerboundCustomClickActionPacket, "answered: " + sent);
            }
        } finally {
            BedrockUiContext.clear();
            minecraft.gui.setScreen(null);
            session.close();
        }
    }
}
