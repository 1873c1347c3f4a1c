/*
 * Tests the Bedrock resource pack prompt in two ways. Directly, it checks which choice buttons an
 * Offer's three flags produce and how the size label is formatted. End to end, it pushes a
 * hand-built RESOURCE_PACKS_INFO packet through a translator session so the prompt screen opens,
 * then presses a button by its translation key. The session's embedded channel collects what the
 * client sends back. Each end-to-end test clears the screen and closes its session in finally.
 */
package com.viaversion.viafabricplus.bedrock.resourcepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider.Choice;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.MutableComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockResourcePackPromptTest {
    /**
     * Fixed pack UUID; it comes back in the response string as PACK + "_1.0.0".
     */
    private static final UUID PACK = new UUID(1L, 2L);

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    private static List<Choice> buttons(final boolean serverRequired, final boolean hasRequired, final boolean hasOptional) {
        // Only the three flags vary; the Offer's two numeric fields stay 0.
        return BedrockResourcePackPrompt.of(new ResourcePackDownloadProvider.Offer(serverRequired, hasRequired, hasOptional, 0, 0)).buttons();
    }

    /**
     * A server that requires its packs only offers all or leaving; required and optional packs
     * add a required-only choice; optional packs alone can be declined.
     */
    @Test
    void promptOffersTheChoicesThePacksAllow() {
        assertEquals(List.of(Choice.DOWNLOAD_ALL, Choice.LEAVE), buttons(true, false, true));
        assertEquals(List.of(Choice.DOWNLOAD_ALL, Choice.DOWNLOAD_REQUIRED, Choice.LEAVE), buttons(false, true, true));
        assertEquals(List.of(Choice.DOWNLOAD_REQUIRED, Choice.LEAVE), buttons(false, true, false));
        assertEquals(List.of(Choice.DOWNLOAD_ALL, Choice.DOWNLOAD_NONE), buttons(false, false, true));
        // 3145728 bytes is 3 × 1024 × 1024, shown with one decimal as 3.0 MB.
        assertEquals("3.0 MB", BedrockResourcePackPrompt.formatSize(3145728));
    }

    /**
     * The server offers one pack, required or not, through the translator; the client's answer
     * opens the prompt.
     */
    private static BedrockResourcePackPromptScreen offer(final ExampleClient.Session session, final boolean required) {
        final ByteBuf info = Unpooled.buffer();
        // The VarInt packet id comes first, followed by the body fields in the order they are
        // written below.
        Types.VAR_INT.writePrimitive(info, ClientboundBedrockPackets.RESOURCE_PACKS_INFO.getId());
        // The first boolean is the required flag this helper varies; the three zero bytes here and
        // the three near the end leave those fields zero.
        info.writeBoolean(required).writeZero(3);
        BedrockTypes.UUID.write(info, new UUID(0L, 0L));
        BedrockTypes.STRING.write(info, "");
        // A little-endian count of one pack entry, followed by that pack's UUID, its version
        // "1.0.0" and its size of 3145728 bytes (3.0 MB).
        info.writeShortLE(1);
        BedrockTypes.UUID.write(info, PACK);
        BedrockTypes.STRING.write(info, "1.0.0");
        info.writeLongLE(3145728);
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(info, "");
        info.writeZero(3);
        BedrockTypes.STRING.write(info, "");
        assertFalse(session.user().transformClientbound(info));
        // The prompt must already be the current screen once the transform returns, so the offer
        // is handled on this thread.
        return assertInstanceOf(BedrockResourcePackPromptScreen.class, Minecraft.getInstance().gui.screen());
    }

    private static void press(final BedrockResourcePackPromptScreen prompt, final String key) {
        for (final GuiEventListener child : prompt.children()) {
            // Each button must carry a MutableComponent message or the cast throws; every button
            // whose key matches is pressed with a null event.
            if (child instanceof Button button && ((MutableComponent) button.getMessage()).getKey().equals(key)) button.onPress(null);
        }
    }

    /**
     * The translator's offer of an optional pack asks the player through the registered
     * provider; downloading everything closes the prompt and the server is asked for the pack.
     */
    @Test
    void promptAnswersTheServersOffer() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            press(offer(session, false), "bedrock_resource_packs.viafabricplus.download_everything");
            assertNull(Minecraft.getInstance().gui.screen());
            // The client's answer is read from the outbound side of the embedded channel.
            final ByteBuf response = ((EmbeddedChannel) session.user().getChannel()).readOutbound();
            assertEquals(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE.getId(), Types.VAR_INT.readPrimitive(response));
            // The response body is a byte of 2, a little-endian count of 1, and the pack id joined
            // to its version.
            assertEquals(List.of(2, 1, PACK + "_1.0.0"), List.of((int) response.readByte(), (int) response.readShortLE(), BedrockTypes.STRING.read(response)));
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
            session.close();
        }
    }

    /**
     * Leaving a server that requires its packs disconnects without answering it.
     */
    @Test
    void leavingThePromptDisconnects() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            // The Connection is taken from the pipeline before pressing, so its state can still be
            // checked after leaving.
            final Connection connection = session.user().getChannel().pipeline().get(Connection.class);
            press(offer(session, true), "bedrock_resource_packs.viafabricplus.leave");
            assertFalse(connection.isConnected());
            // No outbound packet is queued, so leaving sends the server no response.
            assertNull(((EmbeddedChannel) session.user().getChannel()).readOutbound());
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
            session.close();
        }
    }
}
