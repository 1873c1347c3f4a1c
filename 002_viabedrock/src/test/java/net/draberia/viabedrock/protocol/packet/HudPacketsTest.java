/*
 * Checks how Bedrock HUD packets (chat text, titles, scoreboards and boss events) become ordinary
 * Java packets and native HUD payloads. Each test builds a raw Bedrock packet with packet() and
 * runs it through the session's clientbound transform. It then reads the Java packets with
 * session.java and the native payloads with hud(), which drops payloads of other kinds until it
 * reaches the wanted one. The constructor confirms the native HUD channel before any test body
 * runs. json() parses a payload's inputs string when a test needs single fields from it.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ui.ScoreboardUi;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HudPacketsTest {

    private final TranslatorSession session = new TranslatorSession();

    /**
     * JUnit creates a new instance for each test method by default, so this confirmation runs once
     * per test on a fresh session.
     */
    HudPacketsTest() {
        this.session.confirmUi(List.of(NativeHudInputs.CHANNEL));
    }

    @Test
    void chatReachesJavaChatAndTheNativeChatWithTheRecentMessages() {
        // Two messages are sent so the test can check that the native chat keeps both recent
        // lines, oldest first.
        for (final String message : List.of("hi", "bye")) {
            final ByteBuf text = packet(ClientboundBedrockPackets.TEXT.getId());
            text.writeBoolean(false);
            text.writeByte(1); // a message with an author
            text.writeByte(1); // chat
            BedrockTypes.STRING.write(text, "Alex");
            BedrockTypes.STRING.write(text, message);
            BedrockTypes.STRING.write(text, "");
            BedrockTypes.STRING.write(text, "");
            text.writeBoolean(false);
            assertFalse(this.session.user.transformClientbound(text));
        }
        // The first Java chat packet carries the hi line and is read only to be dropped, so the
        // next one is the bye line.
        this.session.java(ClientboundPackets26_3.SYSTEM_CHAT);
        final ByteBuf chat = this.session.java(ClientboundPackets26_3.SYSTEM_CHAT);
        assertEquals("<Alex> bye", Types.TAG.read(chat).getValue());
        // The trailing boolean is the Java overlay flag, and false places the line in the chat
        // window, not the action bar.
        assertFalse(Types.BOOLEAN.read(chat));
        // Its instances array holds one entry per recent message, with the formatted line under
        // properties and #chat_text.
        final JsonObject inputs = json(hud(NativeHudInputs.Kind.CHAT));
        assertEquals(List.of("<Alex> hi", "<Alex> bye"), inputs.getAsJsonArray("instances").asList().stream()
            .map(entry -> entry.getAsJsonObject().getAsJsonObject("properties").get("#chat_text").getAsString()).toList());
    }

    @Test
    void bedrockColourCodesReachJavaChatAsColours() {
        final ByteBuf text = packet(ClientboundBedrockPackets.TEXT.getId());
        text.writeBoolean(false);
        text.writeByte(0); // a plain message
        text.writeByte(1); // chat
        // In Java the same letters m and n mean strikethrough and underline, but the expected
        // output turns all three codes into hex colours.
        BedrockTypes.STRING.write(text, "\u00a7gGold \u00a7mRedstone \u00a7nCopper");
        BedrockTypes.STRING.write(text, "");
        BedrockTypes.STRING.write(text, "");
        text.writeBoolean(false);
        assertFalse(this.session.user.transformClientbound(text));
        // The translated message is split into an extra list with one part per colour run.
        final List<CompoundTag> parts = ((CompoundTag) Types.TAG.read(this.session.java(ClientboundPackets26_3.SYSTEM_CHAT)))
            .getListTag("extra", CompoundTag.class).getValue();
        // Each part keeps the space that follows its word, so Gold plus a space plus #DDD605 gives
        // "Gold #DDD605", while the last part, Copper, has no space.
        assertEquals(List.of("Gold #DDD605", "Redstone #971607", "Copper#B4684D"),
            parts.stream().map(part -> part.getString("text") + part.getString("color")).toList());
        assertTrue(parts.stream().allMatch(part -> part.keySet().equals(Set.of("text", "color")))); // no strikethrough or underline
    }

    @Test
    void aTitleShowsWithItsSubtitleForItsFadeTimes() {
        // Type 3 is sent first and type 2 second. The assertions show that 3 sets the subtitle and
        // 2 the title, so the native title pairs Round 2 with the subtitle Fight.
        title(3, "Fight");
        title(2, "Round 2");
        assertEquals("Fight", Types.TAG.read(this.session.java(ClientboundPackets26_3.SET_SUBTITLE_TEXT)).getValue());
        assertEquals("Round 2", Types.TAG.read(this.session.java(ClientboundPackets26_3.SET_TITLE_TEXT)).getValue());
        // The packets carried zero fade times, and the payload instead uses fade-in 10, stay 70
        // and fade-out 20, which sum to the 100 ticks checked next.
        final NativeHudInputs inputs = hud(NativeHudInputs.Kind.TITLE);
        assertEquals(100, inputs.ticks()); // the default fade times
        assertEquals(NativeHudInputs.title("Round 2", "Fight", 10, 70, 20).toString(), inputs.inputs());
    }

    @Test
    void theSidebarListsItsScoresInTheObjectivesOrderUntilItIsRemoved() {
        final ByteBuf display = packet(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE.getId());
        // The four strings are written in field order. Later assertions use kills as the
        // objective's id and Kills as its shown title.
        for (final String field : List.of("sidebar", "kills", "Kills", "dummy")) BedrockTypes.STRING.write(display, field);
        BedrockTypes.VAR_INT.write(display, 0); // ascending
        assertFalse(this.session.user.transformClientbound(display));
        final ByteBuf scores = packet(ClientboundBedrockPackets.SET_SCORE.getId());
        scores.writeByte(0); // change
        // Two score entries follow. Each has an entry id, the objective, the score as a
        // little-endian int, an identity type and a name.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(scores, 2);
        for (final ScoreboardUi.Row row : List.of(new ScoreboardUi.Row("Alex", 7), new ScoreboardUi.Row("Steve", 3))) {
            // The score is also used as the entry id, which keeps the two ids distinct (7 and 3).
            BedrockTypes.VAR_LONG.write(scores, (long) row.score());
            BedrockTypes.STRING.write(scores, "kills");
            scores.writeIntLE(row.score());
            scores.writeByte(3); // a fake player
            BedrockTypes.STRING.write(scores, row.name());
        }
        assertFalse(this.session.user.transformClientbound(scores));

        // Java display slot 1 is the sidebar.
        final ByteBuf slot = this.session.java(ClientboundPackets26_3.SET_DISPLAY_OBJECTIVE);
        assertEquals(List.of(1, "kills"), List.of(Types.VAR_INT.readPrimitive(slot), Types.STRING.read(slot)));
        // Only the first Java score packet is read, and it carries Alex with 7.
        final ByteBuf score = this.session.java(ClientboundPackets26_3.SET_SCORE);
        assertEquals(List.of("Alex", "kills", 7), List.of(Types.STRING.read(score), Types.STRING.read(score), Types.VAR_INT.readPrimitive(score)));
        // The native scoreboard lists Steve 3 before Alex 7, even though Alex was sent first,
        // because the display objective asked for ascending order.
        assertEquals(NativeHudInputs.scoreboard("Kills", List.of(new ScoreboardUi.Row("Steve", 3), new ScoreboardUi.Row("Alex", 7))).toString(),
            hud(NativeHudInputs.Kind.SCOREBOARD).inputs());

        final ByteBuf remove = packet(ClientboundBedrockPackets.REMOVE_OBJECTIVE.getId());
        BedrockTypes.STRING.write(remove, "kills");
        assertFalse(this.session.user.transformClientbound(remove));
        // session.java has already read the packet id. Skipping 6 bytes passes the one-byte length
        // and the five letters of kills and lands on the mode byte.
        assertEquals(1, this.session.java(ClientboundPackets26_3.SET_OBJECTIVE).skipBytes(6).readByte()); // removed
        assertEquals("", hud(NativeHudInputs.Kind.SCOREBOARD).inputs()); // cleared
    }

    @Test
    void theHudRootCarriesTheShownBossBars() {
        final ByteBuf add = packet(ClientboundBedrockPackets.BOSS_EVENT.getId());
        BedrockTypes.VAR_LONG.write(add, 5L);
        BedrockTypes.VAR_LONG.write(add, 0L); // player
        add.writeByte(0); // add
        BedrockTypes.STRING.write(add, "Wither");
        BedrockTypes.STRING.write(add, "Wither");
        // The fill fraction 0.25 is written as a little-endian float and comes back unchanged in
        // boss_progress.
        add.writeFloatLE(0.25F);
        add.writeByte(0).writeByte(0);
        assertFalse(this.session.user.transformClientbound(add));
        // The root payload lists the shown bars as parallel arrays: names in boss_names and
        // progress in boss_progress at the same index.
        final JsonObject root = json(hud(NativeHudInputs.Kind.ROOT));
        assertEquals(List.of("Wither", 0.25F), List.of(root.getAsJsonArray("boss_names").get(0).getAsString(),
            root.getAsJsonArray("boss_progress").get(0).getAsFloat()));
    }

    /**
     * Sends one SET_TITLE with three zero varints and three empty strings after the text, so only
     * the type and text differ between calls.
     */
    private void title(final int type, final String text) {
        final ByteBuf title = packet(ClientboundBedrockPackets.SET_TITLE.getId());
        BedrockTypes.VAR_INT.write(title, type);
        BedrockTypes.STRING.write(title, text);
        for (int i = 0; i < 3; i++) BedrockTypes.VAR_INT.write(title, 0);
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(title, "");
        assertFalse(this.session.user.transformClientbound(title));
    }

    /** The next native HUD payload of this kind. */
    private NativeHudInputs hud(final NativeHudInputs.Kind kind) {
        // The loop has no other exit, so a payload of the wanted kind must come at some point.
        // Payloads of other kinds are dropped and cannot be read by later calls.
        NativeHudInputs inputs;
        do {
            inputs = this.session.payload(NativeHudInputs.CHANNEL, NativeHudInputs.TYPE);
        } while (inputs.kind() != kind);
        return inputs;
    }

    /**
     * Only the chat and root kinds are parsed this way, since their inputs string is JSON text.
     */
    private static JsonObject json(final NativeHudInputs inputs) {
        return JsonParser.parseString(inputs.inputs()).getAsJsonObject();
    }
}
