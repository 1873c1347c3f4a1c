/*
 * Bridges a Bedrock cartography table to a Java client's three-slot container. Bedrock slots 12,
 * 13 and 50 (input, additional, result preview) map to Java slots 0, 1 and 2. Whenever the inputs
 * or the rename text change, refreshOutput asks CartographyRecipes for a selection, fills the
 * result slot, and pushes a cartography state and a native UI mode to the client. Taking the
 * result sends one item stack request that crafts, consumes the inputs and takes or places the
 * output, and applies that change locally at once. Further takes are refused until handleResponse
 * sees the matching request id. Renaming goes through a Java dialog whose response id must equal
 * nameResponseId.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.converter.impl.v1_21_5.NbtConverter_v1_21_5;
import com.viaversion.viaversion.libs.mcstructs.core.Identifier;
import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.action.CustomAllAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.impl.MultiActionDialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.input.TextInput;
import com.viaversion.viaversion.libs.mcstructs.dialog.serializer.DialogSerializer;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.CartographyState;
import net.draberia.viabedrock.api.model.NativeContainerData;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.MapTracker;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CartographyContainer extends InputContainer {
    /**
     * handleNameResponse accepts only the exact id built by openNameDialog, which is this prefix
     * followed by a random UUID.
     */
    public static final String NAME_RESPONSE_PREFIX = "viabedrock:cartography_name/";

    /**
     * Last state pushed to the client; sendState sends nothing when the new state equals it.
     */
    private CartographyState sentState;
    /**
     * Bumped by each accepted rename and carried inside CartographyState, so a repeated edit still
     * yields a state that differs from sentState.
     */
    private int editAcknowledgements;
    /**
     * True only while setItems delegates to super, so the per-slot callbacks skip refreshOutput
     * and setItems refreshes once afterwards.
     */
    private boolean updatingContent;
    private String renameText = "";
    private String nameResponseId;
    /**
     * Source map id whose locked copy was last requested; paired with lockedPreviewId, the random
     * id chosen for that copy.
     */
    private Long lockedSourceId;
    private Long lockedPreviewId;
    /**
     * Request id of the outstanding result take; while it is set, handleClick rejects every
     * further result click.
     */
    private Integer pendingResult;
    private CartographyRecipes.Selection selection;

    public CartographyContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        super(user, containerId, ContainerType.CARTOGRAPHY, title, position, 3, "cartography_table");
    }

    @Override
    protected int[] inputSlots() {
        return new int[]{12, 13};
    }

    @Override
    public FullContainerName getFullContainerName(int slot) {
        // Only the three cartography slots have a container name; any other slot throws.
        final ContainerEnumName containerName = switch (slot) {
            case 12 -> ContainerEnumName.CartographyInputContainer;
            case 13 -> ContainerEnumName.CartographyAdditionalContainer;
            case 50 -> ContainerEnumName.CartographyResultPreviewContainer;
            default -> throw new IllegalArgumentException("Invalid cartography slot: " + slot);
        };
        return new FullContainerName(containerName, null);
    }

    @Override
    public int javaSlot(final int slot) {
        // 12→0, 13→1, 50→2, anything else →-1; bedrockSlot below is the exact inverse.
        return slot == 12 ? 0 : slot == 13 ? 1 : slot == 50 ? 2 : -1;
    }

    @Override
    public int bedrockSlot(final int slot) {
        return slot == 0 ? 12 : slot == 1 ? 13 : slot == 2 ? 50 : -1;
    }

    @Override
    protected int itemIndex(final int slot) {
        // Items are indexed by Java slot, so items[0], items[1] and items[2] hold input,
        // additional and result.
        return javaSlot(slot);
    }

    private String identifier(final BedrockItem item) {
        return this.user.get(ItemRewriter.class).itemIdentifier(item);
    }

    @Override
    public boolean setItems(final BedrockItem[] items) {
        // The flag is cleared in finally, so an exception from super cannot leave later slot
        // changes without a refresh.
        this.updatingContent = true;
        final boolean updated;
        try {
            updated = super.setItems(items);
        } finally {
            this.updatingContent = false;
        }
        // Refresh once, and only if super reports that the content changed.
        if (updated) this.refreshOutput();
        return updated;
    }

    @Override
    protected void onSlotChanged(final int slot, final BedrockItem previous, final BedrockItem item) {
        // Only the two input slots feed the recipe; changes to the result slot are ignored here.
        if (slot < 2) {
            final String identifier = identifier(item);
            // The rename text is reseeded from a map's display Name only when a map lands in an
            // empty slot that is the primary slot, or when the primary slot is empty. For example,
            // a filled map placed in slot 1 while slot 0 holds paper leaves the text untouched. A
            // missing tag or Name gives "".
            if (previous.isEmpty() && !item.isEmpty() && (slot == 0 || this.items[0].isEmpty())
                && ("minecraft:filled_map".equals(identifier) || "minecraft:empty_map".equals(identifier))) {
                final var display = item.tag() == null ? null : item.tag().getCompoundTag("display");
                this.renameText = display == null ? "" : display.getString("Name", "");
            }
            if (!this.updatingContent) this.refreshOutput();
        }
    }

    private void refreshOutput() {
        final var maps = this.user.get(MapTracker.class);
        // The map id comes from the primary slot, falling back to the additional slot when the
        // primary is empty.
        final var id = CartographyRecipes.mapId(this.items[0].isEmpty() ? this.items[1] : this.items[0]);
        this.selection = CartographyRecipes.select(
            this.user.get(CraftingDataTracker.class).getCraftingDataList(),
            this.items[0], identifier(this.items[0]),
            this.items[1], identifier(this.items[1]),
            id == null ? null : maps.mapData(id),
            id == null ? List.of() : maps.creationMapIds(id),
            this.renameText,
            (ingredient, item) -> ingredient.matchesItem(this.user, item)
        );
        // A null selection means no recipe applies, so the preview is an empty item.
        this.items[2] = this.selection == null ? BedrockItem.empty() : this.selection.result();
        if (this.selection != null && this.selection.operation() == CartographyRecipes.Operation.LOCK) {
            // Only the first LOCK selection for a source map picks a new random id in [1, 2^32)
            // and sends MAP_CREATE_LOCKED_COPY carrying the source and preview ids. Later
            // refreshes for the same map reuse that preview id, so no further packet is sent.
            if (!id.equals(this.lockedSourceId)) {
                this.lockedSourceId = id;
                this.lockedPreviewId = ThreadLocalRandom.current().nextLong(1, 1L << 32);
                final var preview = PacketWrapper.create(ServerboundBedrockPackets.MAP_CREATE_LOCKED_COPY, this.user);
                preview.write(BedrockTypes.VAR_LONG, id);
                preview.write(BedrockTypes.VAR_LONG, this.lockedPreviewId);
                preview.sendToServer(BedrockProtocol.class);
            }
            // Point the result preview at the locked copy requested from the server
            this.items[2].tag().putLong("map_uuid", this.lockedPreviewId);
        }
        this.sendState();
    }

    public void sendState() {
        // The operation travels as its lowercased enum name, e.g. LOCK becomes "lock"; "empty" is
        // sent when there is no selection.
        final String operation = this.selection == null ? "empty" : this.selection.operation().name().toLowerCase(Locale.ROOT);
        final var state = new CartographyState(this.javaContainerId(), this.editAcknowledgements, operation, this.renameText);
        if (!state.equals(this.sentState)) {
            final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user);
            packet.write(Types.STRING, "viabedrock:cartography");
            packet.write(CartographyState.TYPE, state);
            packet.send(BedrockProtocol.class);
            this.sentState = state;
        }
        // Called even when the state did not change, because the native mode is filtered
        // separately through NativeContainerUiState.
        this.sendNativeMode();
    }

    public int nativeMode() {
        // Maps each operation to the mode number sent on the native data channel; 0 means there is
        // no selection.
        return this.selection == null ? 0 : switch (this.selection.operation()) {
            case CREATE -> 2;
            case CREATE_LOCATOR, LOCATOR -> 3;
            case RENAME -> 1;
            case CLONE -> 5;
            case EXTEND -> 4;
            case LOCK -> 6;
        };
    }

    private void sendNativeMode() {
        final var channels = this.user.get(ChannelStorage.class);
        // Native data is sent only while this is the open container and the client has registered
        // both channels.
        if (this.user.get(InventoryTracker.class).getCurrentContainer() != this
            || !channels.hasChannel("viabedrock:native_container_inputs_v4")
            || !channels.hasChannel("viabedrock:native_container_data")) return;
        final NativeContainerData update = this.user.get(NativeContainerUiState.class).updateData(Byte.toUnsignedInt(this.javaContainerId()),
            ContainerUi.Kind.CARTOGRAPHY, List.of(this.nativeMode()));
        // A null update from NativeContainerUiState means no packet is sent.
        if (update == null) return;
        final var data = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user);
        data.write(Types.STRING, "viabedrock:native_container_data");
        data.write(NativeContainerData.TYPE, update);
        data.send(BedrockProtocol.class);
    }

    public void refresh() {
        // The old result is copied first so content is resent only when the item or its amount
        // actually changed.
        final var previous = this.items[2].copy();
        this.refreshOutput();
        if (previous.isDifferent(this.items[2]) || previous.amount() != this.items[2].amount()) PacketFactory.sendJavaContainerSetContent(this.user, this);
    }

    public void setRenameText(final String text) {
        // Text longer than 30 characters is ignored, the same limit the name dialog sets on its
        // input.
        if (this.isClosing() || text.length() > 30) return;
        this.renameText = text;
        // The counter changes before refreshOutput runs, so sendState sees a new state and sends
        // it.
        this.editAcknowledgements++;
        this.refreshOutput();
        PacketFactory.sendJavaContainerSetContent(this.user, this);
    }

    @Override
    protected List<QuickMoveRange> quickMoveRanges(final short javaSlot, final SlotRef source) {
        final Container inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        // Only items coming from the player inventory get special routing; other sources use the
        // default ranges.
        if (source.container() != inventory) return super.quickMoveRanges(javaSlot, source);
        final String name = this.identifier(source.container().getItem(source.bedrockSlot()));
        // A null identifier becomes "" and falls to the default case, which gives -1.
        final int input = switch (name == null ? "" : name) {
            case "minecraft:filled_map", "minecraft:paper" -> 0;
            case "minecraft:empty_map", "minecraft:compass", "minecraft:glass_pane" -> 1;
            default -> -1;
        };
        // Filled maps and paper go to input slot 0; empty maps, compasses and glass panes go to
        // slot 1.
        if (input >= 0) return List.of(new QuickMoveRange(this, input, input + 1, false));
        // Any other item moves between slots 0–8 and slots 9 onward of the inventory, in either
        // direction.
        return source.bedrockSlot() < 9 ? List.of(new QuickMoveRange(inventory, 9, inventory.size(), false))
            : List.of(new QuickMoveRange(inventory, 0, 9, false));
    }

    @Override
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        if (this.isClosing()) return false;
        if (slot != 2) return super.handleClick(revision, slot, button, action);
        // Shift-clicking the result with button 1 opens the name dialog instead of taking
        // anything.
        if (action == ContainerInput.QUICK_MOVE && button == 1) {
            this.openNameDialog();
            return true;
        }
        // Only left or right PICKUP and QUICK_MOVE are handled, and only when no earlier take is
        // still awaiting its response.
        if (this.pendingResult != null || (action != ContainerInput.PICKUP && action != ContainerInput.QUICK_MOVE) || (button != 0 && button != 1)) return false;

        // Recompute first so the checks below use a selection that matches the current slots.
        this.refreshOutput();
        // Rejects the click when there is no recipe, when button 1 is used on a result stack whose
        // amount is not 1, or when an input that will be consumed has no net id to reference in
        // the request.
        if (this.selection == null || (button == 1 && this.items[2].amount() != 1)
            || this.selection.inputCount() > 0 && this.items[0].netId() == null
            || this.selection.additionalCount() > 0 && this.items[1].netId() == null) return false;

        final var inventory = this.user.get(InventoryTracker.class);
        final boolean quickMove = action == ContainerInput.QUICK_MOVE;
        // A pickup targets slot 0 of the HUD container; a quick move searches the player inventory
        // for a slot.
        final Container target = quickMove ? inventory.getInventoryContainer() : inventory.getHudContainer();
        final BedrockItem result = this.items[2];
        final int maximum = this.user.get(ItemRewriter.class).maxStackSize(result);
        final int destination = quickMove ? destination(target, result, maximum) : 0;
        if (destination < 0) return false;
        final BedrockItem current = target.getItem(destination);
        // The destination must be empty or hold the same item with a net id and enough room. With
        // maximum 64, a stack of 63 plus a result of 2 is refused.
        if (!current.isEmpty() && (current.isDifferent(result) || current.netId() == null || current.amount() + result.amount() > maximum)) return false;

        final var requests = this.user.get(InventoryRequestTracker.class);
        final int requestId = requests.nextRequestId();
        final var request = new ItemStackRequestInfo(requestId, resultActions(this.selection, this.items[0], this.items[1], requestId,
            target.requestSlotInfo(destination, current.isEmpty() ? 0 : current.netId()), quickMove), List.of(this.renameText), TextProcessingEventOrigin.CartographyText);
        // The request is stored together with the revision and snapshots of the HUD, this
        // container and, on quick move, the target container.
        requests.addRequest(new InventoryRequestStorage(request, revision, inventory.getHudContainer().copy(), quickMove ? List.of(copy(), target.copy()) : List.of(copy())));
        this.pendingResult = requestId;
        final int inputCount = this.selection.inputCount();
        final int additionalCount = this.selection.additionalCount();
        // Inputs are reduced locally straight away; setItem goes through onSlotChanged, which
        // recomputes the preview.
        if (inputCount > 0) this.setItem(12, itemAfterRemovingAmount(this.items[0], inputCount));
        if (additionalCount > 0) this.setItem(13, itemAfterRemovingAmount(this.items[1], additionalCount));
        final BedrockItem placed = current.isEmpty() ? result.copy() : current.copy();
        // The new amount is the existing plus the result amount; for example, 3 maps plus a result
        // of 1 gives 4.
        placed.setAmount(current.amount() + result.amount());
        target.setItem(destination, placed);
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
        return true;
    }

    /**
     * Builds actions in a fixed order: craft with the recipe network id, consume the input,
     * consume the additional item, then move the output.
     */
    static List<ItemStackRequestAction> resultActions(final CartographyRecipes.Selection selection, final BedrockItem input,
                                                      final BedrockItem additional, final int requestId, final ItemStackRequestSlotInfo destination, final boolean quickMove) {
        final var actions = new ArrayList<ItemStackRequestAction>();
        actions.add(new ItemStackRequestAction.CraftRecipeOptionalAction(selection.networkId(), 0));
        if (selection.inputCount() > 0) actions.add(new ItemStackRequestAction.ConsumeAction(selection.inputCount(), new ItemStackRequestSlotInfo(
            new FullContainerName(ContainerEnumName.CartographyInputContainer, null), (byte) 12, input.netId())));
        if (selection.additionalCount() > 0) actions.add(new ItemStackRequestAction.ConsumeAction(selection.additionalCount(), new ItemStackRequestSlotInfo(
            new FullContainerName(ContainerEnumName.CartographyAdditionalContainer, null), (byte) 13, additional.netId())));
        // The created output is addressed at slot 50 using the request id as its stack id.
        final var source = new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId);
        // A quick move places into the chosen inventory slot, while a pickup takes into the given
        // destination.
        actions.add(quickMove ? new ItemStackRequestAction.PlaceAction(selection.result().amount(), source, destination)
            : new ItemStackRequestAction.TakeAction(selection.result().amount(), source, destination));
        return actions;
    }

    @Override
    public boolean handleResponse(final int requestId, final boolean success) {
        // Always returns false. The preview is recomputed, and further takes allowed, only when
        // the response answers the pending take.
        super.handleResponse(requestId, success);
        if (this.pendingResult != null && this.pendingResult == requestId) {
            this.pendingResult = null;
            this.refreshOutput();
        }
        return false;
    }

    // First pass looks for a stack to merge into, second pass for an empty slot
    static int destination(final Container inventory, final BedrockItem result, final int maximum) {
        // Any slot that can be merged into wins, even if an empty slot comes earlier. Returns -1
        // when the inventory has neither.
        for (final boolean merge : new boolean[]{true, false}) for (int slot = 0; slot < inventory.size(); slot++) {
            final BedrockItem item = inventory.getItem(slot);
            if (merge ? !item.isEmpty() && !item.isDifferent(result) && item.netId() != null && item.amount() + result.amount() <= maximum : item.isEmpty()) return slot;
        }
        return -1;
    }

    @Override
    public void beginClose() {
        // The dialog is cleared before the base close logic runs.
        this.closeNameDialog();
        super.beginClose();
    }

    public void closeNameDialog() {
        // Does nothing when no dialog is open. Clearing the id makes a late response from the
        // dismissed dialog be ignored.
        if (this.nameResponseId == null) return;
        this.nameResponseId = null;
        PacketWrapper.create(ClientboundPackets26_3.CLEAR_DIALOG, this.user).send(BedrockProtocol.class);
    }

    private void openNameDialog() {
        // Content is sent first so the client's container view is current while the dialog is
        // shown.
        PacketFactory.sendJavaContainerSetContent(this.user, this);
        // Each dialog gets a fresh id, so a response from an earlier dialog no longer matches.
        this.nameResponseId = NAME_RESPONSE_PREFIX + UUID.randomUUID();
        final var id = Identifier.of(this.nameResponseId);
        // Cancel sends the id with an empty payload; only the Save button's payload carries
        // save=true.
        final var dialog = new MultiActionDialog(TextUtil.stringToTextComponent("Map name"), true, false, AfterAction.CLOSE,
            new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ActionButton(TextUtil.stringToTextComponent("Cancel"), 150, new CustomAllAction(id, new CompoundTag())), 1);
        final var input = new TextInput(TextUtil.stringToTextComponent("Map name"));
        input.setMaxLength(30);
        input.setInitial(this.renameText);
        // The text field is keyed "name", which is what handleNameResponse reads from the payload.
        dialog.getInputs().add(new Input("name", input));
        final var payload = new CompoundTag();
        payload.putBoolean("save", true);
        dialog.getActions().add(new ActionButton(TextUtil.stringToTextComponent("Save name"), 150, new CustomAllAction(id, payload)));
        final var show = PacketWrapper.create(ClientboundPackets26_3.SHOW_DIALOG, this.user);
        // The dialog is encoded with the 1.21.6 dialog codec into an NBT compound and written as
        // the SHOW_DIALOG body.
        show.write(Types.TRUSTED_COMPOUND_TAG_HOLDER, Holder.of((CompoundTag) DialogSerializer.V1_21_6.getDirectCodec().serialize(NbtConverter_v1_21_5.INSTANCE, dialog).get()));
        show.send(BedrockProtocol.class);
    }

    public void handleNameResponse(final String id, final CompoundTag payload) {
        // The id is consumed before the payload is handled, so each dialog is answered at most
        // once.
        if (!id.equals(this.nameResponseId)) return;
        this.nameResponseId = null;
        // A rename happens only on Save with a name present and the container still open.
        // Otherwise, if the container is still open, content is resent instead.
        if (!this.isClosing() && payload != null && payload.getBoolean("save") && payload.getString("name") != null) this.setRenameText(payload.getString("name"));
        else if (!this.isClosing()) PacketFactory.sendJavaContainerSetContent(this.user, this);
    }

}
