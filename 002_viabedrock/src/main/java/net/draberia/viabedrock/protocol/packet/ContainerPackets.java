package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.block.AnvilContainer;
import net.draberia.viabedrock.api.model.container.block.CartographyContainer;
import net.draberia.viabedrock.api.model.container.block.CrafterContainer;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.block.SmithingContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.CreativeCatalog;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.rewriter.item.BedrockItemCodec;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The item registry, the creative catalogue and the containers: the server opens, fills and closes
 * containers, which become Java screens; the client's clicks and closes go back as Bedrock
 * requests and closes.
 */
public final class ContainerPackets {

    /**
     * Java menu types of the screens a Bedrock container opens as.
     */
    private static final int JAVA_GENERIC_9X1 = 0;
    private static final int JAVA_GENERIC_9X3 = 2;
    private static final int JAVA_CRAFTER_3X3 = 7;
    private static final int JAVA_ANVIL = 8;
    private static final int JAVA_BLAST_FURNACE = 10;
    private static final int JAVA_CRAFTING = 12;
    private static final int JAVA_FURNACE = 14;
    private static final int JAVA_SMITHING = 21;
    private static final int JAVA_SMOKER = 22;
    private static final int JAVA_CARTOGRAPHY = 23;
    private static final int CHEST_SLOTS = 27;
    /**
     * The stacks of a logical chest for its presentation: var-int menu id, var-long sequence and
     * the Java items of all its Bedrock slots.
     */
    private static final String ITEMS_CHANNEL = "viabedrock:native_container_items_v1";

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.ITEM_REGISTRY, null, wrapper -> {
            wrapper.cancel();
            final ItemEntry[] entries = readItemRegistry(remaining(wrapper));
            wrapper.user().put(new ItemRewriter(wrapper.user(), new ItemRegistry(entries)));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CREATIVE_CONTENT, null, wrapper -> {
            wrapper.cancel();
            final ItemRewriter items = wrapper.user().get(ItemRewriter.class);
            items.setCreativeCatalog(readCreativeContent(remaining(wrapper), items));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_OPEN, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = wrapper.read(Types.BYTE);
            final byte type = wrapper.read(Types.BYTE);
            final BlockPosition position = wrapper.read(BedrockTypes.BLOCK_POSITION);
            final ChunkTracker chunks = wrapper.user().get(ChunkTracker.class);
            if (type == ContainerType.CONTAINER.getValue() && chunks != null && chunks.getChunkSection(position) == null) {
                // A chest whose section is not loaded yet opens once it is.
                final ByteBuf packet = Unpooled.buffer();
                Types.VAR_INT.writePrimitive(packet, ClientboundBedrockPackets.CONTAINER_OPEN.getId());
                packet.writeByte(containerId).writeByte(type);
                BedrockTypes.BLOCK_POSITION.write(packet, position);
                packet.writeBytes(wrapper.read(Types.REMAINING_BYTES));
                chunks.deferContainerOpen(position, ByteBufUtil.getBytes(packet));
                return;
            }
            open(wrapper.user(), containerId, type, position);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = remaining(wrapper);
            final int containerId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final int shield = shieldId(wrapper.user());
            final BedrockItem[] items = new BedrockItem[count];
            for (int slot = 0; slot < count; slot++) {
                items[slot] = BedrockItemCodec.readNewStack(buffer, shield);
            }
            // The full container name follows the stacks; a dynamic container (a bundle) is kept
            // by its dynamic id.
            final Integer dynamicId = dynamicId(buffer);
            if (dynamicId != null) {
                wrapper.user().get(InventoryTracker.class).setDynamicContainer(dynamicId, items);
                showBundles(wrapper.user());
                return;
            }
            content(wrapper.user(), (byte) containerId, items);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.INVENTORY_SLOT, null, wrapper -> {
            wrapper.cancel();
            // The container id and slot, the full container name and the storage item, each
            // optional, come before the stack.
            final ByteBuf buffer = remaining(wrapper);
            final int containerId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final int slot = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final Integer dynamicId = buffer.readBoolean() ? dynamicId(buffer) : null;
            final int shield = shieldId(wrapper.user());
            if (buffer.readBoolean()) {
                BedrockItemCodec.readNewStack(buffer, shield);
            }
            final BedrockItem item = BedrockItemCodec.readNewStack(buffer, shield);
            if (dynamicId == null) {
                slot(wrapper.user(), (byte) containerId, slot, item);
            } else if (wrapper.user().get(InventoryTracker.class).setDynamicItem(dynamicId, slot, item)) {
                showBundles(wrapper.user());
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, null, wrapper -> {
            wrapper.cancel();
            final byte containerId = wrapper.read(Types.BYTE);
            wrapper.read(Types.BYTE); // container type
            final boolean serverInitiated = wrapper.read(Types.BOOLEAN);
            close(wrapper.user(), containerId, serverInitiated);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, null, wrapper -> {
            wrapper.cancel();
            stackResponses(wrapper.user(), remaining(wrapper));
        });
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_CLOSE, null, wrapper -> {
            wrapper.cancel();
            final Container current = wrapper.user().get(InventoryTracker.class).getCurrentContainer();
            // The close of a player inventory opened through the screen handshake is the handshake's.
            final PlayerInventoryScreenTracker screens = wrapper.user().get(PlayerInventoryScreenTracker.class);
            if (current != null && Byte.toUnsignedInt(current.javaContainerId()) == wrapper.read(Types.VAR_INT)
                && !(current instanceof InventoryContainer && screens != null && screens.ownsClose())) {
                current.beginClose();
            }
        });
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_CLICK, null, wrapper -> {
            wrapper.cancel();
            final ByteBuf buffer = remaining(wrapper);
            final int windowId = Types.VAR_INT.readPrimitive(buffer);
            final int stateId = Types.VAR_INT.readPrimitive(buffer);
            final short slot = buffer.readShort();
            final byte button = buffer.readByte();
            final int mode = Types.VAR_INT.readPrimitive(buffer);
            // The changed slots and the carried item that follow are the client's prediction,
            // which the Bedrock requests replace.
            click(wrapper.user(), windowId, stateId, slot, button, mode);
        });
        // The name typed in the anvil renames its result.
        protocol.registerServerbound(ServerboundPackets26_3.RENAME_ITEM, null, wrapper -> {
            wrapper.cancel();
            final String name = wrapper.read(Types.STRING);
            if (wrapper.user().get(InventoryTracker.class).getCurrentContainer() instanceof final AnvilContainer anvil) anvil.rename(name);
        });
    }

    private static ByteBuf remaining(final PacketWrapper wrapper) {
        return Unpooled.wrappedBuffer(wrapper.read(Types.REMAINING_BYTES));
    }

    /**
     * Reads a full container name: the name byte, then an optional int LE dynamic id. The id of a
     * dynamic container, or null for any other container.
     */
    private static Integer dynamicId(final ByteBuf buffer) {
        final int name = buffer.readUnsignedByte();
        final Integer dynamicId = buffer.readBoolean() ? buffer.readIntLE() : null;
        return name == ContainerEnumName.DynamicContainer.getValue() ? dynamicId : null;
    }

    /**
     * The bundles the client sees carry their contents: the window that shows the player's
     * inventory is sent again.
     */
    static void showBundles(final UserConnection user) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container current = inventory.getCurrentContainer();
        showContents(user, inventory, current != null ? current : inventory.getInventoryContainer());
    }

    private static int shieldId(final UserConnection user) {
        final ItemRewriter items = user.get(ItemRewriter.class);
        return items == null ? -1 : items.shieldId();
    }

    /**
     * An unsigned var-int count of entries, each a name, a short LE runtime id, the component flag,
     * a var-int version and the components as a network tag.
     */
    static ItemEntry[] readItemRegistry(final ByteBuf buffer) {
        final ItemEntry[] entries = new ItemEntry[BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer)];
        for (int i = 0; i < entries.length; i++) {
            final String name = BedrockTypes.STRING.read(buffer);
            final short id = buffer.readShortLE();
            final boolean componentBased = buffer.readBoolean();
            BedrockTypes.VAR_INT.read(buffer); // version
            final CompoundTag components = BedrockTypes.NETWORK_TAG.read(buffer) instanceof final CompoundTag tag ? tag : null;
            entries[i] = new ItemEntry(name, id, componentBased, components);
        }
        return entries;
    }

    /**
     * Groups (int LE category, name, icon), then entries (unsigned var-int entry id, the item,
     * unsigned var-int group index). An entry's item becomes canonical when it carries no user
     * data, and Bedrock-only when it has no Java counterpart.
     */
    static CreativeCatalog readCreativeContent(final ByteBuf buffer, final ItemRewriter items) {
        final int shield = items.shieldId();
        final List<CreativeCatalog.Group> groups = new ArrayList<>();
        for (int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); count > 0; count--) {
            final int category = buffer.readIntLE();
            final String name = BedrockTypes.STRING.read(buffer);
            final BedrockItem icon = BedrockItemCodec.readInstance(buffer, shield);
            groups.add(new CreativeCatalog.Group(category, name, icon, items.javaItem(icon)));
        }
        final List<CreativeCatalog.Entry> entries = new ArrayList<>();
        for (int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); count > 0; count--) {
            final int netId = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final BedrockItem item = BedrockItemCodec.readInstance(buffer, shield);
            final int group = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
            final var javaItem = items.javaItem(item);
            entries.add(new CreativeCatalog.Entry(netId, group, item, javaItem, javaItem.isEmpty(), item.tag() == null));
        }
        return new CreativeCatalog(groups, entries, items.getItemRegistry());
    }

    /**
     * The server opened a container. The player inventory opens as the current container without
     * a Java screen (the client shows its own); block containers open their Java screen. A chest
     * with no chest-like block is logical and opens with its contents, which give its size.
     */
    static void open(final UserConnection user, final byte containerId, final byte type, final BlockPosition position) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        if (type == ContainerType.INVENTORY.getValue()) {
            inventory.setCurrentContainer(inventory.getInventoryContainer());
            user.get(InventoryRequestTracker.class).inventoryOpened();
            final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
            if (screens != null) {
                screens.opened();
            }
            return;
        }
        final Container container;
        final int menu;
        if (type == ContainerType.WORKBENCH.getValue()) {
            container = new CraftingTableContainer(user, containerId, title("Crafting"), position);
            menu = JAVA_CRAFTING;
        } else if (type == ContainerType.SMITHING_TABLE.getValue()) {
            container = new SmithingContainer(user, containerId, title("Upgrade Gear"), position);
            menu = JAVA_SMITHING;
        } else if (type == ContainerType.CARTOGRAPHY.getValue()) {
            container = new CartographyContainer(user, containerId, title("Cartography Table"), position);
            menu = JAVA_CARTOGRAPHY;
        } else if (type == ContainerType.ANVIL.getValue()) {
            container = new AnvilContainer(user, containerId, title("Repair & Name"), position);
            menu = JAVA_ANVIL;
        } else if (type == ContainerType.CRAFTER.getValue()) {
            container = new CrafterContainer(user, containerId, title("Crafter"), position);
            menu = JAVA_CRAFTER_3X3;
        } else if (type == ContainerType.FURNACE.getValue()) {
            container = new FurnaceContainer(user, containerId, ContainerType.FURNACE, title("Furnace"), position);
            menu = JAVA_FURNACE;
        } else if (type == ContainerType.BLAST_FURNACE.getValue()) {
            container = new FurnaceContainer(user, containerId, ContainerType.BLAST_FURNACE, title("Blast Furnace"), position);
            menu = JAVA_BLAST_FURNACE;
        } else if (type == ContainerType.SMOKER.getValue()) {
            container = new FurnaceContainer(user, containerId, ContainerType.SMOKER, title("Smoker"), position);
            menu = JAVA_SMOKER;
        } else if (type == ContainerType.CONTAINER.getValue()) {
            if (!ChestContainer.opensAt(user, position)) {
                inventory.setPendingLogicalOpen(containerId);
                return;
            }
            container = new ChestContainer(user, containerId, title("Chest"), position, CHEST_SLOTS);
            menu = JAVA_GENERIC_9X3;
        } else if (type == ContainerType.STRUCTURE_EDITOR.getValue()) {
            StructureBlockPackets.handleEditorOpen(user, containerId, user.get(ChunkTracker.class).getBlockEntity(position));
            return;
        } else {
            // A container this translation cannot show is closed again at once.
            PacketFactory.sendBedrockContainerClose(user, containerId, ContainerType.NONE);
            return;
        }
        openScreen(user, container, menu);
    }

    /**
     * Makes the container the open one, opens its Java screen of this menu type and offers its
     * native screen.
     */
    private static void openScreen(final UserConnection user, final Container container, final int menu) {
        user.get(InventoryTracker.class).setCurrentContainer(container);
        final PacketWrapper openScreen = PacketWrapper.create(ClientboundPackets26_3.OPEN_SCREEN, user);
        openScreen.write(Types.VAR_INT, Byte.toUnsignedInt(container.javaContainerId()));
        openScreen.write(Types.VAR_INT, menu);
        openScreen.write(Types.TAG, TextUtil.textComponentToNbt(container.title()));
        openScreen.send(BedrockProtocol.class);
        if (container instanceof final FurnaceContainer furnace) {
            CookingPackets.present(user, furnace);
        }
        presentNative(user, container);
    }

    /**
     * Offers the native screen of a container that has a ContainerUi.Kind, on the newest format
     * channel the client listens on that the kind allows, with the kind's initial values. Every
     * format past the first gives the screen native actions, which wait for the contents that
     * follow the open.
     */
    static void presentNative(final UserConnection user, final Container container) {
        final ContainerUi.Kind kind = container instanceof final ChestContainer chest ? chest.logical() ? ContainerUi.Kind.LOGICAL_CHEST : ContainerUi.Kind.CHEST_3_ROWS
            : container instanceof SmithingContainer ? ContainerUi.Kind.SMITHING_TABLE
            : container instanceof CartographyContainer ? ContainerUi.Kind.CARTOGRAPHY
            : container instanceof CrafterContainer ? ContainerUi.Kind.CRAFTER : null;
        if (kind == null) {
            return;
        }
        final List<String> channels = List.of(NativeContainerMessage.CHANNEL, NativeContainerMessage.CURRENT_CHANNEL,
            NativeContainerMessage.FAMILIES_CHANNEL, NativeContainerMessage.WORKSTATIONS_CHANNEL);
        for (int format = channels.size(); format >= kind.minimumFormat(); format--) {
            final String channel = channels.get(format - 1);
            final int context = ResourcePackStorage.nativeUiContext(user, channel);
            if (context == 0) {
                continue;
            }
            final int menuId = Byte.toUnsignedInt(container.javaContainerId());
            final List<Integer> data = container instanceof final CartographyContainer cartography ? List.of(cartography.nativeMode()) : kind.initialData();
            final long sequence = user.get(NativeContainerUiState.class).present(menuId, kind, data);
            final ContainerUi.Title title = new ContainerUi.Title(container.title().asUnformattedString(), false);
            PlayerPackets.send(user, channel, NativeContainerMessage.TYPE,
                new NativeContainerMessage(context, menuId, sequence, kind, title, format > 1, kind.logical() ? container.size() : kind.containerSlots(), data, format > 1));
            return;
        }
    }

    /**
     * The native screen of the open container takes over its action scope, gives it back, or
     * places one item of the cursor into a slot as a Bedrock place request. Only the latest
     * presentation of the open container is answered.
     */
    public static void handleNativeAction(final UserConnection user, final NativeContainerAction action) {
        final Container current = user.get(InventoryTracker.class).getCurrentContainer();
        final NativeContainerUiState state = user.get(NativeContainerUiState.class);
        final boolean presented = current != null && Byte.toUnsignedInt(current.javaContainerId()) == action.menuId()
            && state.presented(action.menuId(), action.sequence());
        switch (action.mode()) {
            case ACTIVATE -> {
                state.setActivated(presented);
                PlayerPackets.send(user, NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE,
                    new NativeContainerStatus(action.menuId(), action.sequence(), presented));
            }
            case DEACTIVATE -> {
                if (presented) {
                    state.setActivated(false);
                }
            }
            case AUTO_PLACE_ONE -> {
                if (presented && state.activated() && !current.placeOne(action.stateId(), (short) action.slot())) {
                    PacketFactory.sendJavaContainerSetContent(user, current);
                }
            }
        }
    }

    private static TextComponent title(final String text) {
        return TextUtil.stringToTextComponent(text);
    }

    /**
     * The items of a container. The player's own containers show in the Java inventory window;
     * any other is the open container. The contents a logical chest waits for open it, sized by
     * them. Contents of an unknown container, or of the wrong size, are dropped.
     */
    static void content(final UserConnection user, final byte containerId, final BedrockItem[] items) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        if (inventory.takePendingLogicalOpen(containerId)) {
            final ChestContainer chest = ChestContainer.logical(user, containerId, title("Chest"), items.length);
            openScreen(user, chest, JAVA_GENERIC_9X1 + chest.javaSize() / 9 - 1);
        }
        final Container container = inventory.getContainer(containerId);
        if (container == null || !container.setItems(items)) {
            return;
        }
        if (container == inventory.getInventoryContainer()) {
            user.get(InventoryRequestTracker.class).inventoryResynchronized();
        }
        showContents(user, inventory, container);
    }

    /**
     * One slot of a container; a slot the container does not hold is dropped.
     */
    static void slot(final UserConnection user, final byte containerId, final int slot, final BedrockItem item) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container container = inventory.getContainer(containerId);
        if (container != null && container.setItem(slot, item)) {
            showContents(user, inventory, container);
        }
    }

    private static void showContents(final UserConnection user, final InventoryTracker inventory, final Container container) {
        final boolean own = container == inventory.getInventoryContainer() || container == inventory.getOffhandContainer()
            || container == inventory.getArmorContainer() || container == inventory.getHudContainer();
        PacketFactory.sendJavaContainerSetContent(user, own ? inventory.getInventoryContainer() : container);
        // A logical chest holds more slots than its Java window shows; the native screen gets them all.
        if (container == inventory.getCurrentContainer() && container instanceof final ChestContainer chest && chest.logical()) {
            sendLogicalItems(user, chest);
        }
        // The open furnace's recipe book depends on both its own items and the inventory.
        if (inventory.getCurrentContainer() instanceof final FurnaceContainer furnace) {
            CookingPackets.present(user, furnace);
        }
    }

    /**
     * The items of every slot of a logical chest, for its latest native presentation.
     */
    private static void sendLogicalItems(final UserConnection user, final ChestContainer chest) {
        final NativeContainerUiState state = user.get(NativeContainerUiState.class);
        final int menuId = Byte.toUnsignedInt(chest.javaContainerId());
        if (!state.presented(menuId, state.sequence()) || !PlayerPackets.hasChannel(user, ITEMS_CHANNEL)) {
            return;
        }
        final ItemRewriter items = user.get(ItemRewriter.class);
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, ITEMS_CHANNEL);
        packet.write(Types.VAR_INT, menuId);
        packet.write(Types.VAR_LONG, state.sequence());
        packet.write(Types.VAR_INT, chest.size());
        for (final BedrockItem item : chest.getItems()) {
            packet.write(VersionedTypes.V26_3.item, items.javaItem(item));
        }
        packet.send(BedrockProtocol.class);
    }

    /**
     * The server closed a container, or confirmed the client's close. A close the server began
     * also closes the Java screen.
     */
    static void close(final UserConnection user, final byte containerId, final boolean serverInitiated) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container current = inventory.getCurrentContainer() != null ? inventory.getCurrentContainer() : inventory.getPendingCloseContainer();
        if (current == null || current.containerId() != containerId) {
            return;
        }
        inventory.onContainerClosed();
        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
        if (screens != null && current instanceof InventoryContainer) {
            screens.closed(serverInitiated);
        }
        if (serverInitiated) {
            final PacketWrapper closeScreen = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_CLOSE, user);
            closeScreen.write(Types.VAR_INT, Byte.toUnsignedInt(current.javaContainerId()));
            closeScreen.send(BedrockProtocol.class);
        }
    }

    /**
     * Item stack responses: per request a result byte (0 for success) and the var-int request id;
     * a success lists the containers it touched, each with its slots' counts and network ids, which
     * are taken over.
     */
    static void stackResponses(final UserConnection user, final ByteBuf buffer) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        for (int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); count > 0; count--) {
            final boolean successful = buffer.readByte() == 0;
            final int requestId = BedrockTypes.VAR_INT.read(buffer);
            if (successful) {
                for (int containers = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); containers > 0; containers--) {
                    final int name = buffer.getUnsignedByte(buffer.readerIndex());
                    final Integer dynamicId = dynamicId(buffer);
                    final boolean own = name == ContainerEnumName.HotbarAndInventoryContainer.getValue()
                        || name == ContainerEnumName.HotbarContainer.getValue()
                        || name == ContainerEnumName.InventoryContainer.getValue();
                    for (int slots = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer); slots > 0; slots--) {
                        final int slot = buffer.readUnsignedByte();
                        buffer.readUnsignedByte(); // hotbar slot
                        buffer.readUnsignedByte(); // count
                        final int netId = BedrockTypes.VAR_INT.read(buffer);
                        BedrockTypes.STRING.read(buffer); // custom name
                        BedrockTypes.STRING.read(buffer); // filtered custom name
                        BedrockTypes.VAR_INT.read(buffer); // durability correction
                        if (own) {
                            final BedrockItem item = inventory.getInventoryContainer().getItem(slot);
                            if (!item.isEmpty()) {
                                item.setNetId(netId);
                            }
                        } else {
                            setNetId(inventory, dynamicId, slot, netId);
                        }
                    }
                }
            }
            user.get(InventoryRequestTracker.class).handleResponse(requestId, successful);
            if (inventory.getCurrentContainer() instanceof final InputContainer input) {
                input.handleResponse(requestId, successful);
            }
        }
        user.get(InventoryRequestTracker.class).settle();
    }

    /**
     * The response names slots by container kind; the stack in that slot of the named bundle, else
     * of the open container or the player inventory, takes the new network id.
     */
    private static void setNetId(final InventoryTracker inventory, final Integer dynamicId, final int slot, final int netId) {
        final Container current = inventory.getCurrentContainer();
        final Container container = current != null && current.slotFromRequest(slot) >= 0 ? current : inventory.getInventoryContainer();
        final BedrockItem[] bundle = dynamicId == null ? null : inventory.getDynamicContainer(dynamicId);
        if (dynamicId != null && (bundle == null || slot >= bundle.length)) {
            return;
        }
        final BedrockItem item = bundle != null ? bundle[slot] : container.getItem(slot);
        if (!item.isEmpty()) {
            item.setNetId(netId);
        }
    }

    /**
     * A click in the open container or the player inventory window. A click it does not carry out is undone on the client by
     * resending the contents.
     */
    static void click(final UserConnection user, final int windowId, final int stateId, final short slot, final byte button, final int mode) {
        // The player inventory window takes clicks whether or not the server has it open.
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container current = windowId == 0 ? inventory.getInventoryContainer() : inventory.getCurrentContainer();
        if (current == null || Byte.toUnsignedInt(current.javaContainerId()) != windowId) {
            return;
        }
        // While the screen handshake owns the player inventory, it decides whether its window takes clicks.
        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
        if (windowId == 0 && screens != null && screens.ownsClose() && !screens.acceptsClicks()) {
            PacketFactory.sendJavaContainerSetContent(user, current);
            return;
        }
        ContainerInput input = null;
        for (ContainerInput value : ContainerInput.values()) {
            if (value.getValue() == mode) {
                input = value;
            }
        }
        if (input == null || !current.handleClick(stateId, slot, button, input)) {
            PacketFactory.sendJavaContainerSetContent(user, current);
        }
    }

    private ContainerPackets() {
    }

}
