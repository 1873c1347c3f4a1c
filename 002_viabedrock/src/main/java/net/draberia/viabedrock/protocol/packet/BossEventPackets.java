/*
 * Translates each Bedrock boss event into one Java boss event for the same bar and keeps shared
 * per-connection state in BossBarStorage. The handler cancels the Bedrock packet, reads every
 * field of it, writes a Java packet for the matching operation, and only after sending it updates
 * the stored name, progress and tint. Tint changes are pushed to the client as the whole tint set;
 * add, remove, progress and name changes then refresh the native HUD root.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeBossBarTints;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.BossBarStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's boss bars become Java boss bars; a Bedrock colour that Java lacks is drawn as a
 * tinted white bar. The native HUD root gets the shown bars' names and progress.
 */
public final class BossEventPackets {

    // Bedrock event types.
    private static final int ADD = 0;
    /**
     * Event types 1 and 3 are not handled here and fall into the default branch, as do any above
     * 7.
     */
    private static final int REMOVE = 2;
    private static final int UPDATE_PERCENT = 4;
    private static final int UPDATE_NAME = 5;
    private static final int UPDATE_PROPERTIES = 6;
    private static final int UPDATE_STYLE = 7;
    // Java operations.
    private static final int JAVA_ADD = 0;
    private static final int JAVA_REMOVE = 1;
    private static final int JAVA_PROGRESS = 2;
    private static final int JAVA_NAME = 3;
    private static final int JAVA_STYLE = 4;
    /**
     * Bedrock colours 0 to 5 are Java's; 6 is rebecca purple, which Java lacks, and 7 is white.
     */
    private static final int REBECCA_PURPLE = 6;
    private static final int REBECCA_PURPLE_RGB = 0x663399;
    private static final int JAVA_WHITE = 6;

    private BossEventPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.BOSS_EVENT, null, wrapper -> {
            // The Bedrock packet is never passed on; a separate Java packet is built and sent
            // instead, and unhandled events send nothing.
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // A Bedrock bar belongs to an actor unique id; its Java bar takes that id as its UUID.
            final UUID bar = new UUID(0L, wrapper.read(BedrockTypes.VAR_LONG));
            wrapper.read(BedrockTypes.VAR_LONG); // player
            final int type = wrapper.read(Types.UNSIGNED_BYTE);
            // Every event carries all the bar's fields; each takes the ones it changes.
            final String title = wrapper.read(BedrockTypes.STRING);
            wrapper.read(BedrockTypes.STRING); // filtered title
            final float percent = wrapper.read(BedrockTypes.FLOAT_LE);
            final int color = wrapper.read(Types.UNSIGNED_BYTE);
            final int overlay = wrapper.read(Types.UNSIGNED_BYTE);
            final PacketWrapper java = PacketWrapper.create(ClientboundPackets26_3.BOSS_EVENT, user);
            java.write(Types.UUID, bar);
            // Only add and remove pass true to presentRoot, the events that change which bars
            // exist; progress and name updates pass false.
            switch (type) {
                case ADD -> {
                    final String name = TextUtil.translate(title, user);
                    java.write(Types.VAR_INT, JAVA_ADD);
                    java.write(Types.TAG, TextUtil.stringToNbt(name));
                    java.write(Types.FLOAT, percent);
                    java.write(Types.VAR_INT, javaColor(color));
                    java.write(Types.VAR_INT, overlay);
                    java.write(Types.BYTE, (byte) 0); // no flags
                    java.send(BedrockProtocol.class);
                    // tint sends the tint set only when setTint reports a change.
                    tint(user, bar, color);
                    user.get(BossBarStorage.class).setBar(bar, name, percent);
                    HudPackets.presentRoot(user, true);
                }
                case REMOVE -> {
                    java.write(Types.VAR_INT, JAVA_REMOVE);
                    java.send(BedrockProtocol.class);
                    // The tint is cleared before the bar is removed from storage, and the tint set
                    // is sent only when setTint reports that something changed.
                    if (user.get(BossBarStorage.class).setTint(bar, null)) sendTints(user);
                    user.get(BossBarStorage.class).removeBar(bar);
                    HudPackets.presentRoot(user, true);
                }
                case UPDATE_PERCENT -> {
                    java.write(Types.VAR_INT, JAVA_PROGRESS);
                    java.write(Types.FLOAT, percent);
                    java.send(BedrockProtocol.class);
                    user.get(BossBarStorage.class).setBar(bar, null, percent);
                    HudPackets.presentRoot(user, false);
                }
                case UPDATE_NAME -> {
                    final String name = TextUtil.translate(title, user);
                    java.write(Types.VAR_INT, JAVA_NAME);
                    java.write(Types.TAG, TextUtil.stringToNbt(name));
                    java.send(BedrockProtocol.class);
                    user.get(BossBarStorage.class).setBar(bar, name, null);
                    HudPackets.presentRoot(user, false);
                }
                // Both Bedrock events map to Java's style operation, which resends colour and
                // overlay; the stored name and progress are untouched, only the tint may change.
                case UPDATE_PROPERTIES, UPDATE_STYLE -> {
                    java.write(Types.VAR_INT, JAVA_STYLE);
                    java.write(Types.VAR_INT, javaColor(color));
                    java.write(Types.VAR_INT, overlay);
                    java.send(BedrockProtocol.class);
                    tint(user, bar, color);
                }
                default -> {
                    // The player added, player removed and query events concern the client's own requests.
                }
            }
        });
    }

    private static int javaColor(final int color) {
        // Example: colour 4 stays 4; colour 6 (rebecca purple) and 7 both become Java white, 6, as
        // does any value above 5.
        return color >= 0 && color < REBECCA_PURPLE ? color : JAVA_WHITE;
    }

    private static void tint(final UserConnection user, final UUID bar, final int color) {
        // Rebecca purple stores its RGB as the bar's tint; every other colour stores null, so a
        // bar changed from purple to another colour gets null again.
        if (user.get(BossBarStorage.class).setTint(bar, color == REBECCA_PURPLE ? REBECCA_PURPLE_RGB : null)) sendTints(user);
    }

    private static void sendTints(final UserConnection user) {
        // Sends the storage's full tint set on the native boss bar tint channel rather than the
        // single changed bar.
        PlayerPackets.send(user, NativeBossBarTints.CHANNEL, NativeBossBarTints.TYPE, user.get(BossBarStorage.class).tints());
    }

}
