package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.PlainMessageBody;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import java.util.List;
import java.util.function.BiConsumer;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The hotbar slot the server selects, the recipe book's placements, the stacks the creative menu
 * puts into the inventory, the bundle presses of the native screens, and the parts of the Java
 * dialogs that Bedrock forms are shown as.
 */
public final class InventoryPackets {

    private static final int DIALOG_WIDTH = 200;
    private static final int HOTBAR_SLOTS = 9;
    private static final int CREATED_OUTPUT_SLOT = 50;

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
        // A recipe picked in the recipe book is shown as its ghost in the container's grid.
        protocol.registerServerbound(ServerboundPackets26_3.PLACE_RECIPE, null, wrapper -> {
            wrapper.cancel();
            final int containerId = wrapper.read(Types.VAR_INT);
            final int displayId = wrapper.read(Types.VAR_INT);
            wrapper.read(Types.BOOLEAN); // use max items
            wrapper.user().get(CraftingDataTracker.class).sendJavaGhostRecipe(wrapper.user(), containerId, displayId);
        });
        protocol.registerServerbound(ServerboundPackets26_3.SET_CREATIVE_MODE_SLOT, null, wrapper -> {
            wrapper.cancel();
            final short slot = wrapper.read(Types.SHORT);
            creativeSlot(wrapper.user(), slot, wrapper.read(VersionedTypes.V26_3.untrustedItem));
        });
    }

    /**
     * A stack the creative menu put into a slot of the inventory window: the server creates its
     * catalogue entry and places it into the empty hotbar or main slot, as one Bedrock request. A
     * stack with no entry, or any other slot, is undone on the client by resending the inventory.
     */
    static void creativeSlot(final UserConnection user, final short javaSlot, final Item item) {
        final InventoryTracker tracker = user.get(InventoryTracker.class);
        final InventoryContainer inventory = tracker.getInventoryContainer();
        final ItemRewriter items = user.get(ItemRewriter.class);
        final CreativeCatalog.Entry entry = items == null || item.isEmpty() ? null : items.getCreativeCatalog().creativeEntry(item);
        final int slot = inventory.bedrockSlot(javaSlot);
        if (entry == null || slot < 0 || !inventory.getItem(slot).isEmpty()) {
            PacketFactory.sendJavaContainerSetContent(user, inventory);
            return;
        }
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        final int requestId = requests.nextRequestId();
        requests.send(requestId, List.of(new ItemStackRequestAction.CraftCreativeAction(entry.netId(), 1),
            new ItemStackRequestAction.PlaceAction(item.amount(), new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null),
                (byte) CREATED_OUTPUT_SLOT, requestId), inventory.requestSlotInfo(slot, 0))), 0, List.of(inventory));
        final BedrockItem created = entry.bedrockItem().copy();
        created.setAmount(item.amount());
        inventory.setItem(slot, created);
    }

    /**
     * A bundle press on a slot of the player's hotbar or inventory, named by its collection
     * and index, as one Bedrock request with the bundle's dynamic container. The bundle is the
     * cursor's when it carries one, else the pressed stack; the other slot is the pressed one or
     * the cursor. PRIMARY puts the other stack into the bundle as far as its weight allows,
     * SECONDARY takes the selected cell's stack (else the newest) out into the empty other slot.
     * The change is shown at once; answer gets whether the server accepted it, with its sound, once
     * the response arrived, or at once when no request could be made.
     */
    static void bundle(final UserConnection user, final String collection, final int index, final NativeBundleAction.Kind kind,
                       final int selectedCell, final BiConsumer<Boolean, NativeBundleResult.Sound> answer) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container hud = inventory.getHudContainer();
        final Container.SlotRef clicked = bundleSource(inventory, collection, index);
        final Container.SlotRef cursor = new Container.SlotRef(hud, 0);
        final boolean cursorBundle = InventoryTracker.bundleId(hud.getItem(0)) != null;
        final Container.SlotRef holder = cursorBundle ? cursor : clicked;
        final Container.SlotRef other = cursorBundle ? clicked : cursor;
        final Integer dynamicId = clicked == null ? null : InventoryTracker.bundleId(holder.container().getItem(holder.bedrockSlot()));
        final BedrockItem[] contents = dynamicId == null ? null : inventory.getDynamicContainer(dynamicId);
        final boolean primary = kind == NativeBundleAction.Kind.PRIMARY;
        final BedrockItem stack = other == null ? BedrockItem.empty() : other.container().getItem(other.bedrockSlot());
        int cell = -1;
        int amount = 0;
        if (contents != null && primary && !stack.isEmpty()) {
            cell = 0;
            while (cell < contents.length && !contents[cell].isEmpty()) {
                cell++;
            }
            amount = Math.min(stack.amount(), (InventoryTracker.BUNDLE_CAPACITY - inventory.bundleWeight(contents)) / inventory.itemWeight(stack));
            if (amount <= 0 || cell == contents.length) {
                answer.accept(false, NativeBundleResult.Sound.INSERT_FAIL);
                return;
            }
        } else if (contents != null && !primary && stack.isEmpty()) {
            cell = selectedCell >= 0 && selectedCell < contents.length && !contents[selectedCell].isEmpty() ? selectedCell : contents.length - 1;
            while (cell >= 0 && contents[cell].isEmpty()) {
                cell--;
            }
        }
        if (cell < 0) {
            answer.accept(false, NativeBundleResult.Sound.NONE);
            return;
        }
        final Integer cellNetId = contents[cell].netId();
        final ItemStackRequestSlotInfo bundleSlot = new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.DynamicContainer, dynamicId),
            (byte) cell, contents[cell].isEmpty() || cellNetId == null ? 0 : cellNetId);
        final ItemStackRequestSlotInfo otherSlot = other.container().requestSlotInfo(other.bedrockSlot(), stack.netId());
        final ItemStackRequestAction action = primary ? new ItemStackRequestAction.PlaceAction(amount, otherSlot, bundleSlot)
            : other.equals(cursor) ? new ItemStackRequestAction.TakeAction(contents[cell].amount(), bundleSlot, otherSlot)
            : new ItemStackRequestAction.PlaceAction(contents[cell].amount(), bundleSlot, otherSlot);
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        final int requestId = requests.nextRequestId();
        final BedrockItem[] before = contents.clone();
        requests.send(requestId, List.of(action), 0, other.container() == hud ? List.of() : List.of(other.container()));
        requests.whenAnswered(requestId, accepted -> {
            // A refused request puts the bundle's contents back; the other slot has its snapshot.
            if (!accepted) {
                inventory.setDynamicContainer(dynamicId, before);
                ContainerPackets.showBundles(user);
            }
            answer.accept(accepted, primary ? accepted ? NativeBundleResult.Sound.INSERT : NativeBundleResult.Sound.INSERT_FAIL
                : accepted ? NativeBundleResult.Sound.REMOVE_ONE : NativeBundleResult.Sound.NONE);
        });
        if (primary) {
            final BedrockItem moved = stack.copy();
            moved.setAmount(amount);
            contents[cell] = moved;
            final BedrockItem left = stack.copy();
            left.setAmount(stack.amount() - amount);
            other.container().setItem(other.bedrockSlot(), left.amount() > 0 ? left : BedrockItem.empty());
        } else {
            other.container().setItem(other.bedrockSlot(), contents[cell]);
            contents[cell] = BedrockItem.empty();
        }
        ContainerPackets.showBundles(user);
    }

    /**
     * The player inventory slot a collection of the native screens names: the hotbar, the main
     * inventory (after the hotbar) or both together. Null for any other.
     */
    private static Container.SlotRef bundleSource(final InventoryTracker inventory, final String collection, final int index) {
        final int slot = index < 0 ? -1 : switch (collection) {
            case "hotbar_items" -> index < HOTBAR_SLOTS ? index : -1;
            case "inventory_items" -> index < InventoryContainer.SIZE - HOTBAR_SLOTS ? HOTBAR_SLOTS + index : -1;
            case "combined_hotbar_and_inventory_items" -> index < InventoryContainer.SIZE ? index : -1;
            default -> -1;
        };
        return slot < 0 ? null : new Container.SlotRef(inventory.getInventoryContainer(), slot);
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
