/*
 * Turns Bedrock chat, title, objective and score packets into Java packets: each Bedrock packet is
 * cancelled and new Java ones are built and sent. Chat, title, action bar and sidebar text are
 * also passed to the native HUD through HudPackets. HudTextStorage keeps the title, subtitle and
 * fade times between SET_TITLE packets, so a later title is drawn with earlier times.
 * ScoreboardStorage keeps objectives and scores, so a score removal can name its Java entry and
 * the sidebar can be redrawn. Keys are translated through the pack texts of ResourcePackStorage
 * when it is present; otherwise they pass through unchanged.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ui.HudRootUi;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.HudTextStorage;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.ScoreboardStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's chat messages, titles and scoreboards become Java's, and the native HUD's chat,
 * title, action bar and sidebar where the client draws one.
 */
public final class TextPackets {

    // Bedrock text categories.
    private static final int AUTHORED = 1;
    /**
     * The parameters category carries a list of parameters, and its message is always translated,
     * whatever the translate flag says.
     */
    private static final int PARAMETERS = 2;
    // Bedrock text types.
    private static final int POPUP = 3;
    /**
     * Popup, jukebox popup and tip texts are sent with the Java overlay flag, so they show above
     * the hotbar and never reach the native chat.
     */
    private static final int JUKEBOX_POPUP = 4;
    private static final int TIP = 5;
    private static final int ANNOUNCEMENT = 8;
    /**
     * JSON types are picked by the range JSON_WHISPER to JSON_ANNOUNCEMENT, so type 10 between
     * them is also resolved as raw JSON text.
     */
    private static final int JSON_WHISPER = 9;
    private static final int JSON_ANNOUNCEMENT = 11;
    // Bedrock title types.
    private static final int CLEAR = 0;
    private static final int RESET = 1;
    private static final int TITLE = 2;
    private static final int SUBTITLE = 3;
    private static final int ACTIONBAR = 4;
    private static final int TIMES = 5;
    /**
     * JSON is chosen by type >= TITLE_JSON, so any unknown type above ACTIONBAR_JSON is also
     * resolved as JSON before the switch ignores it.
     */
    private static final int TITLE_JSON = 6;
    private static final int SUBTITLE_JSON = 7;
    private static final int ACTIONBAR_JSON = 8;
    /**
     * Ticks the action bar stays, as long as Java shows its own.
     */
    private static final int ACTIONBAR_TICKS = 60;
    // Bedrock score entries.
    private static final int REMOVE_SCORE = 1;
    /**
     * Owner types PLAYER and ENTITY carry a unique id; any other owner type carries a name string
     * instead.
     */
    private static final int PLAYER = 1;
    private static final int ENTITY = 2;
    // Java objective modes and display slots ("list", "sidebar", "belowname").
    private static final byte OBJECTIVE_ADD = 0;
    private static final byte OBJECTIVE_REMOVE = 1;
    private static final byte OBJECTIVE_UPDATE = 2;
    /**
     * The index in this list is the Java display slot id: list 0, sidebar 1, belowname 2.
     */
    private static final List<String> SLOTS = List.of("list", ScoreboardStorage.SIDEBAR, "belowname");

    private TextPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.TEXT, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final boolean translate = wrapper.read(Types.BOOLEAN);
            final short category = wrapper.read(Types.UNSIGNED_BYTE);
            final short type = wrapper.read(Types.UNSIGNED_BYTE);
            // Only the authored category carries an author; for the others it stays empty, and no
            // prefix is added.
            final String author = category == AUTHORED ? wrapper.read(BedrockTypes.STRING) : "";
            final String message = wrapper.read(BedrockTypes.STRING);
            // A parameter count is present only in the parameters category. Each parameter is
            // translated on its own before it is spliced into the message.
            final String[] parameters = new String[category == PARAMETERS ? wrapper.read(BedrockTypes.UNSIGNED_VAR_INT) : 0];
            for (int i = 0; i < parameters.length; i++) parameters[i] = TextUtil.translate(wrapper.read(BedrockTypes.STRING), user);
            // The sender's xuid, platform chat id and filtered message follow.

            String text = type >= JSON_WHISPER && type <= JSON_ANNOUNCEMENT ? json(user, message)
                : category == PARAMETERS || translate ? translate(user, message, parameters) : message;
            // For example, author "Steve" and message "hi" give "[Steve] hi" for an announcement
            // and "<Steve> hi" for any other type.
            if (!author.isEmpty()) text = (type == ANNOUNCEMENT ? "[" + author + "] " : "<" + author + "> ") + text;
            final boolean overlay = type == POPUP || type == JUKEBOX_POPUP || type == TIP;
            final PacketWrapper chat = PacketWrapper.create(ClientboundPackets26_3.SYSTEM_CHAT, user);
            chat.write(Types.TAG, TextUtil.stringToNbt(text));
            chat.write(Types.BOOLEAN, overlay);
            chat.send(BedrockProtocol.class);
            // Non-overlay text is added to HudTextStorage, and the chat list it returns is what
            // the native chat draws.
            if (!overlay) {
                // The chat items fade out by their own animations, so the scene has no lifetime.
                HudPackets.present(user, NativeHudInputs.Kind.CHAT,
                    NativeHudInputs.chat("", user.get(HudTextStorage.class).addChat(text)), false, -1);
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_TITLE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final HudTextStorage texts = user.get(HudTextStorage.class);
            final int type = wrapper.read(BedrockTypes.VAR_INT);
            // The text precedes the three times on the wire. The times are read for every type so
            // that the packet is consumed in full, but only TIMES uses them directly.
            final String text = type >= TITLE_JSON ? json(user, wrapper.read(BedrockTypes.STRING)) : wrapper.read(BedrockTypes.STRING);
            final int fadeIn = wrapper.read(BedrockTypes.VAR_INT);
            final int stay = wrapper.read(BedrockTypes.VAR_INT);
            final int fadeOut = wrapper.read(BedrockTypes.VAR_INT);
            // The xuid, platform online id and filtered text follow.
            switch (type) {
                // Java's clear-titles flag resets the fade times only for RESET. The native title
                // gets null input with lifetime 0, and the HUD root is redrawn.
                case CLEAR, RESET -> {
                    final PacketWrapper clear = PacketWrapper.create(ClientboundPackets26_3.CLEAR_TITLES, user);
                    clear.write(Types.BOOLEAN, type == RESET);
                    clear.send(BedrockProtocol.class);
                    texts.clearTitle(type == RESET);
                    HudPackets.present(user, NativeHudInputs.Kind.TITLE, null, false, 0);
                    HudPackets.presentRoot(user, false);
                }
                case TITLE, TITLE_JSON, SUBTITLE, SUBTITLE_JSON -> {
                    final boolean title = type == TITLE || type == TITLE_JSON;
                    sendText(user, title ? ClientboundPackets26_3.SET_TITLE_TEXT : ClientboundPackets26_3.SET_SUBTITLE_TEXT, text);
                    if (title) {
                        texts.setTitle(text);
                        // The native title uses the stored times, not this packet's. Their sum is
                        // taken as a long so it cannot overflow, then clamped to 0..MAX_TICKS; for
                        // example, 10 + 70 + 20 gives 100 ticks.
                        HudPackets.present(user, NativeHudInputs.Kind.TITLE, NativeHudInputs.title(text, texts.subtitle(),
                            texts.fadeIn(), texts.stay(), texts.fadeOut()), true,
                            Math.clamp((long) texts.fadeIn() + texts.stay() + texts.fadeOut(), 0, HudPackets.MAX_TICKS));
                    } else {
                        // A subtitle is only stored here; the native HUD shows it with the next
                        // title.
                        texts.setSubtitle(text);
                    }
                    HudPackets.presentRoot(user, false);
                }
                case ACTIONBAR, ACTIONBAR_JSON -> {
                    sendText(user, ClientboundPackets26_3.SET_ACTION_BAR_TEXT, text);
                    // The native action bar gets a fixed ACTIONBAR_TICKS lifetime, because the
                    // packet gives none.
                    HudPackets.present(user, NativeHudInputs.Kind.ACTIONBAR, NativeHudInputs.actionbar(text), true, ACTIONBAR_TICKS);
                }
                case TIMES -> {
                    final PacketWrapper times = PacketWrapper.create(ClientboundPackets26_3.SET_TITLES_ANIMATION, user);
                    times.write(Types.INT, fadeIn);
                    times.write(Types.INT, stay);
                    times.write(Types.INT, fadeOut);
                    times.send(BedrockProtocol.class);
                    // The times are stored so that later native titles fade the same way as the
                    // Java ones.
                    texts.setTimes(fadeIn, stay, fadeOut);
                }
                default -> {
                }
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_DISPLAY_OBJECTIVE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final String slot = wrapper.read(BedrockTypes.STRING);
            final String name = wrapper.read(BedrockTypes.STRING);
            final String displayName = TextUtil.translate(wrapper.read(BedrockTypes.STRING), user);
            wrapper.read(BedrockTypes.STRING); // criteria
            // Sort order 0 is ascending; any other value is descending.
            final boolean ascending = wrapper.read(BedrockTypes.VAR_INT) == 0;
            // The storage's result picks the Java mode: OBJECTIVE_ADD when it returns true,
            // OBJECTIVE_UPDATE otherwise.
            final boolean added = user.get(ScoreboardStorage.class).display(slot, name, displayName, ascending);
            final PacketWrapper objective = PacketWrapper.create(ClientboundPackets26_3.SET_OBJECTIVE, user);
            objective.write(Types.STRING, name);
            objective.write(Types.BYTE, added ? OBJECTIVE_ADD : OBJECTIVE_UPDATE);
            objective.write(Types.TAG, TextUtil.stringToNbt(displayName));
            objective.write(Types.VAR_INT, 0); // shown as integers
            objective.write(Types.BOOLEAN, false); // no number format
            objective.send(BedrockProtocol.class);
            // A slot name outside SLOTS still gets its Java objective, but no display packet.
            if (SLOTS.contains(slot)) {
                final PacketWrapper display = PacketWrapper.create(ClientboundPackets26_3.SET_DISPLAY_OBJECTIVE, user);
                display.write(Types.VAR_INT, SLOTS.indexOf(slot));
                display.write(Types.STRING, name);
                display.send(BedrockProtocol.class);
            }
            if (ScoreboardStorage.SIDEBAR.equals(slot)) presentSidebar(user);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.REMOVE_OBJECTIVE, null, wrapper -> {
            wrapper.cancel();
            final String name = wrapper.read(BedrockTypes.STRING);
            final PacketWrapper objective = PacketWrapper.create(ClientboundPackets26_3.SET_OBJECTIVE, wrapper.user());
            objective.write(Types.STRING, name);
            objective.write(Types.BYTE, OBJECTIVE_REMOVE);
            objective.send(BedrockProtocol.class);
            // The native sidebar is redrawn only when the storage reports that the removal changed
            // it.
            if (wrapper.user().get(ScoreboardStorage.class).remove(name)) presentSidebar(wrapper.user());
        });
        protocol.registerClientbound(ClientboundBedrockPackets.SET_SCORE, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final ScoreboardStorage scoreboard = user.get(ScoreboardStorage.class);
            // Action REMOVE_SCORE removes the listed scores; any other value sets them.
            final boolean remove = wrapper.read(Types.UNSIGNED_BYTE) == REMOVE_SCORE;
            boolean sidebar = false;
            // Counts down the entries; every field of an entry is read, so that the next entry
            // starts at the right offset.
            for (int i = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i > 0; i--) {
                final long id = wrapper.read(BedrockTypes.VAR_LONG);
                final String objective = wrapper.read(BedrockTypes.STRING);
                final int score = wrapper.read(BedrockTypes.INT_LE);
                // Checked before any removal, so a score leaving the sidebar still causes one
                // redraw after all the entries.
                sidebar |= scoreboard.onSidebar(objective);
                if (remove) {
                    // Removal goes by the Bedrock score id; removal entries have no owner fields.
                    // An unknown id gives null, and no Java packet is sent.
                    final ScoreboardStorage.Score removed = scoreboard.removeScore(id);
                    if (removed == null) continue;
                    final PacketWrapper reset = PacketWrapper.create(ClientboundPackets26_3.RESET_SCORE, user);
                    reset.write(Types.STRING, removed.name());
                    // True means the reset is limited to the objective that follows.
                    reset.write(Types.BOOLEAN, true);
                    reset.write(Types.STRING, removed.objective());
                    reset.send(BedrockProtocol.class);
                    continue;
                }
                final short owner = wrapper.read(Types.UNSIGNED_BYTE);
                // An id owner becomes a listed player's name or the id as text; a named owner's
                // string is translated.
                final String name = owner == PLAYER || owner == ENTITY ? owner(user, wrapper.read(BedrockTypes.VAR_LONG))
                    : TextUtil.translate(wrapper.read(BedrockTypes.STRING), user);
                // Kept by id so that a later removal, which carries only the id, can name the Java
                // entry and objective.
                scoreboard.setScore(id, new ScoreboardStorage.Score(objective, name, score));
                final PacketWrapper java = PacketWrapper.create(ClientboundPackets26_3.SET_SCORE, user);
                java.write(Types.STRING, name);
                java.write(Types.STRING, objective);
                java.write(Types.VAR_INT, score);
                java.write(Types.BOOLEAN, false); // no display name
                java.write(Types.BOOLEAN, false); // no number format
                java.send(BedrockProtocol.class);
            }
            if (sidebar) presentSidebar(user);
        });
    }

    /**
     * The sidebar on its own and in the HUD root; a sidebar no longer shown is cleared.
     */
    private static void presentSidebar(final UserConnection user) {
        // A null sidebar clears the native scoreboard; otherwise it is drawn for up to MAX_TICKS.
        final HudRootUi.Sidebar sidebar = user.get(ScoreboardStorage.class).sidebar();
        HudPackets.present(user, NativeHudInputs.Kind.SCOREBOARD, sidebar == null ? null
            : NativeHudInputs.scoreboard(sidebar.title(), sidebar.rows()), true, HudPackets.MAX_TICKS);
        HudPackets.presentRoot(user, false);
    }

    private static void sendText(final UserConnection user, final ClientboundPackets26_3 type, final String text) {
        final PacketWrapper packet = PacketWrapper.create(type, user);
        packet.write(Types.TAG, TextUtil.stringToNbt(text));
        packet.send(BedrockProtocol.class);
    }

    /**
     * A listed player by name, any other actor by its unique id.
     */
    private static String owner(final UserConnection user, final long uniqueId) {
        final Pair<UUID, String> player = user.get(PlayerListStorage.class).getPlayer(uniqueId);
        // An unlisted actor with unique id -5 is shown as "-5".
        return player != null ? player.value() : Long.toString(uniqueId);
    }

    /**
     * A leading "%" is stripped only for the lookup.
     */
    private static String translate(final UserConnection user, final String key, final String[] parameters) {
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        final String bare = key.startsWith("%") ? key.substring(1) : key;
        // Without packs, or with an unknown key, the key is returned as given, "%" included, and
        // the parameters are dropped.
        return packs == null || packs.getTexts().get(bare) == null ? key : packs.getTexts().translate(bare, (Object[]) parameters);
    }

    private static String json(final UserConnection user, final String text) {
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        // Each key the raw text names is translated with its arguments by the pack texts; without
        // packs, the key itself stands in the text.
        return TextUtil.resolveRawText(text, (key, arguments) -> packs == null ? key : packs.getTexts().translate(key, arguments));
    }

}
