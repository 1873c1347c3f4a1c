/*
 * Drives the Bedrock HUD through a live session. TranslatorJoins.start brings the translator up
 * once for the class. Each test then opens an ExampleClient session, publishes an empty UI program
 * context and feeds in translator input. It then checks what BedrockHudOverlays draws or reports
 * after a counted number of tick calls. The drawn helper overrides the GUI extractor's text
 * method, so each string the overlay hook emits is collected instead of rendered. Both tests clear
 * the published context and close the session in finally, so this happens even when an assertion
 * fails.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import static com.viaversion.viafabricplus.bedrock.TranslatorJoins.receive;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeResourcePayloadPack;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.packet.MatchmakingPackets;
import net.draberia.viabedrock.protocol.storage.MatchmakingQueue;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.state.GuiRenderState;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The native HUD as the program joins it: the translator's HUD inputs reach the receiver the
 * entry class registers, the game's HUD hook draws the resolved scene for its lifetime, and the
 * matchmaking key answers the translator.
 */
class BedrockHudJoinsTest {

    /**
     * Starts the translator joins once for the whole class, before any test opens a session.
     */
    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /** The text lines one HUD hook call draws. */
    private static List<String> drawn(final NativeHudPayload.Kind kind, final boolean[] consumed) {
        final List<String> texts = new ArrayList<>();
        // An extractor with zero size and a fresh render state, whose text override records each
        // line as a plain string; other drawing calls keep their inherited behaviour.
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.getInstance(), new GuiRenderState(), 0, 0) {
            @Override
            public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color, final boolean shadow) {
                final StringBuilder line = new StringBuilder();
                // Walks the formatted sequence one code point at a time and returns true each time
                // so the walk reaches the end; styling is dropped and only the characters remain.
                text.accept((index, style, codePoint) -> {
                    line.appendCodePoint(codePoint);
                    return true;
                });
                texts.add(line.toString());
            }
        };
        // The hook's boolean goes out through the one-element array because the method already
        // returns the drawn text; the test reads it as whether the vanilla action bar was
        // replaced.
        consumed[0] = BedrockHudOverlays.draw(kind, graphics, new DeltaTracker.Timer());
        return texts;
    }

    /**
     * An action bar sent for two ticks is drawn by the HUD hook from the UI program's scene in
     * place of the vanilla one, and is gone once its ticks have passed.
     */
    @Test
    void actionBarSceneIsDrawnForItsLifetime() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            // Publishes an empty UI program under the name test; the returned context id ties the
            // following HUD input to that program.
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            // Sends an action bar input with the text and a lifetime of 2, the number of ticks the
            // test counts down below.
            receive(session, NativeHudInputs.CHANNEL, NativeHudInputs.TYPE, new NativeHudInputs(context, NativeHudInputs.Kind.ACTIONBAR,
                    NativeHudInputs.actionbar("Hold on").toString(), true, 2));
            final boolean[] consumed = new boolean[1];
            assertTrue(drawn(NativeHudPayload.Kind.ACTIONBAR, consumed).contains("Hold on"));
            assertTrue(consumed[0]);
            // Two ticks use up the lifetime of 2, so the next draw finds no text and no longer
            // consumes the action bar.
            BedrockHudOverlays.tick();
            BedrockHudOverlays.tick();
            assertTrue(drawn(NativeHudPayload.Kind.ACTIONBAR, consumed).isEmpty());
            assertFalse(consumed[0]);
        } finally {
            // Runs in finally, before the session closes, so a failed assertion still resets the
            // shared UI context.
            BedrockUiContext.clear();
            session.close();
        }
    }

    /**
     * While the server's matchmaking popup is shown, the exit key reaches the translator on the
     * next tick: the queue is left and the popup slides out within its eight ticks.
     */
    @Test
    void matchmakingExitKeyLeavesTheQueue() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        final UserConnection user = session.user();
        try {
            final int context = BedrockUiContext.publish("test", NativeUiContext.program(List.of()));
            // A minimal in-memory pack with only a manifest, wrapped in resource pack storage and
            // put on the user connection; the confirmation token below is derived from this
            // storage.
            final InMemoryContent pack = new InMemoryContent();
            pack.putString("manifest.json", "{\"header\":{\"name\":\"ui\"}}");
            final ResourcePackStorage storage = new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true);
            user.put(storage);
            // Builds a serverbound custom payload by hand: the packet id as a VarInt, the channel
            // string, then a confirmation of the context whose token comes from the sources key of
            // the pack.mcmeta metadata section.
            final ByteBuf confirm = Unpooled.buffer();
            Types.VAR_INT.writePrimitive(confirm, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
            Types.STRING.write(confirm, NativeUiContext.CHANNEL);
            NativeUiContext.Confirmation.TYPE.write(confirm, new NativeUiContext.Confirmation(context, NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(
                    NativeResourcePayloadPack.create(storage).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION)))));
            // Passing the buffer through the serverbound pipeline lets the translator receive the
            // confirmation as if the client had sent it.
            user.transformServerbound(confirm);
            // A minecraft:register payload naming the exit channel registers that channel for this
            // session.
            receive(session, "minecraft:register", Types.REMAINING_BYTES, MatchmakingPackets.EXIT_CHANNEL.getBytes(StandardCharsets.UTF_8));

            // A clientbound matchmaking state packet: the packet id, state byte 1, the status
            // text, and a false flag.
            final ByteBuf queued = Unpooled.buffer();
            Types.VAR_INT.writePrimitive(queued, ClientboundBedrockPackets.MATCHMAKING_STATE.getId());
            queued.writeByte(1); // matchmaking
            BedrockTypes.STRING.write(queued, "2/8");
            queued.writeBoolean(false);
            user.transformClientbound(queued);
            // One tick lets the overlay take up the new state before it is checked as shown.
            BedrockHudOverlays.tick();
            assertTrue(BedrockHudOverlays.shown(NativeHudPayload.Kind.MATCHMAKING));

            // The key goes down and up before any tick, so the following tick must still see the
            // press for the queue check to pass.
            NativeMatchmakingExit.KEY.setDown(true);
            NativeMatchmakingExit.KEY.setDown(false);
            BedrockHudOverlays.tick();
            assertFalse(user.get(MatchmakingQueue.class).inQueue());
            // Eight further ticks cover the popup's slide-out, after which it is no longer shown.
            for (int tick = 0; tick < 8; tick++) BedrockHudOverlays.tick();
            assertFalse(BedrockHudOverlays.shown(NativeHudPayload.Kind.MATCHMAKING));
        } finally {
            BedrockUiContext.clear();
            session.close();
        }
    }
}
