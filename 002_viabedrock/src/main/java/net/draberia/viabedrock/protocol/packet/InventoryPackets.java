package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.PlainMessageBody;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The hotbar slot the server selects, and the parts of the Java dialogs that Bedrock forms are
 * shown as.
 */
public final class InventoryPackets {

    private static final int DIALOG_WIDTH = 200;
    private static final int HOTBAR_SLOTS = 9;

    private InventoryPackets() {
    }

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_HOTBAR, ClientboundPackets26_3.SET_HELD_SLOT, wrapper -> {
            final int slot = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            final byte containerId = wrapper.read(Types.BYTE);
            final boolean select = wrapper.read(Types.BOOLEAN);
            // Only a selection in the player's inventory moves the held slot.
            if (!select || containerId != InventoryContainer.CONTAINER_ID || slot < 0 || slot >= HOTBAR_SLOTS) {
                wrapper.cancel();
                return;
            }
            wrapper.user().get(InventoryTracker.class).getInventoryContainer().setSelectedHotbarSlot(slot);
            wrapper.write(Types.VAR_INT, slot);
        });
    }

    /**
     * Adds a line of text to the dialog's body, translated first when it is a key of the session's
     * texts ("%gui.ok").
     */
    static void addTextToDialog(final UserConnection user, final MultiActionDialog dialog, final String text) {
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        final String shown = packs != null && text.startsWith("%") && packs.getTexts().get(text.substring(1)) != null
            ? packs.getTexts().translate(text.substring(1)) : text;
        dialog.getBody().add(new PlainMessageBody(TextUtil.stringToTextComponent(shown), DIALOG_WIDTH));
    }

    /**
     * A Java dialog button shows one line: the lines of a Bedrock button label are joined by
     * spaces.
     */
    static TextComponent buttonLabel(final String label) {
        return TextUtil.stringToTextComponent(label.replace('\n', ' '));
    }

}
