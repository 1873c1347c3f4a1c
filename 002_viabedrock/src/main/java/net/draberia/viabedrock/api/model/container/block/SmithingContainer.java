/*
 * Models a smithing table by mapping its four slots between Java indices 0-3 and Bedrock slots
 * 50-53, recomputing the result preview locally whenever an input changes, and turning a click on
 * the result into a Bedrock item stack request. preview reads the three inputs from items and the
 * recipe the crafting data tracker picks for this container, and produces either a transformed
 * item or a trimmed copy of the base. handleClick stores copies of the hud and the affected
 * containers in the request tracker, then applies the craft locally and sends the request, so the
 * stored copies hold the state from before the craft.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.RecipeType;
import net.draberia.viabedrock.protocol.model.recipe.SmithingRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.TrimDataStorage;

public class SmithingContainer extends InputContainer {

    /**
     * Bedrock slot numbers of the smithing table; javaSlot, bedrockSlot and itemIndex map them to
     * 3 (result), 1 (input), 2 (material) and 0 (template).
     */
    public static final int RESULT_SLOT = 50;
    public static final int INPUT_SLOT = 51;
    public static final int MATERIAL_SLOT = 52;
    public static final int TEMPLATE_SLOT = 53;

    /**
     * Ordered to match Java slots and item indices 0, 1, 2, so position in this array equals the
     * Java slot of each input.
     */
    private static final int[] INPUTS = new int[]{TEMPLATE_SLOT, INPUT_SLOT, MATERIAL_SLOT};

    public SmithingContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition blockPos) {
        // Four items back this container, index 3 being the result preview that preview() fills.
        super(user, containerId, ContainerType.SMITHING_TABLE, title, blockPos, 4, "smithing_table");
    }

    @Override
    protected int[] inputSlots() {
        return INPUTS;
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        // Each Bedrock slot has its own named container in requests; any slot outside 50-53 is
        // rejected with an exception rather than mapped.
        return switch (bedrockSlot) {
            case RESULT_SLOT -> new FullContainerName(ContainerEnumName.SmithingTableResultPreviewContainer, null);
            case INPUT_SLOT -> new FullContainerName(ContainerEnumName.SmithingTableInputContainer, null);
            case MATERIAL_SLOT -> new FullContainerName(ContainerEnumName.SmithingTableMaterialContainer, null);
            case TEMPLATE_SLOT -> new FullContainerName(ContainerEnumName.SmithingTableTemplateContainer, null);
            default -> throw new IllegalArgumentException("Invalid slot for Smithing Container: " + bedrockSlot);
        };
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Inverse of bedrockSlot, e.g. Bedrock 51 gives Java 1 and Java 1 gives 51; numbers
        // outside this table are left to the superclass.
        return switch (bedrockSlot) {
            case TEMPLATE_SLOT -> 0;
            case INPUT_SLOT -> 1;
            case MATERIAL_SLOT -> 2;
            case RESULT_SLOT -> 3;
            default -> super.javaSlot(bedrockSlot);
        };
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        return switch (javaSlot) {
            case 0 -> TEMPLATE_SLOT;
            case 1 -> INPUT_SLOT;
            case 2 -> MATERIAL_SLOT;
            case 3 -> RESULT_SLOT;
            default -> super.bedrockSlot(javaSlot);
        };
    }

    @Override
    protected int itemIndex(final int bedrockSlot) {
        // Gives the index into items; -1 marks any Bedrock slot that is not part of this table.
        return switch (bedrockSlot) {
            case TEMPLATE_SLOT -> 0;
            case INPUT_SLOT -> 1;
            case MATERIAL_SLOT -> 2;
            case RESULT_SLOT -> 3;
            default -> -1;
        };
    }

    @Override
    public boolean handleClick(final int resolvedStateId, final short slot, final byte button, final ContainerInput mode) {
        // Only Java slot 3, the result, needs the craft request below; clicks on inputs or other
        // slots take the inherited path.
        if (slot != 3) {
            return super.handleClick(resolvedStateId, slot, button, mode);
        }
        // Only a left-button pickup (to the cursor) or a quick move (into the inventory) can take
        // the result; every other mode or button is refused.
        if (mode != ContainerInput.PICKUP && mode != ContainerInput.QUICK_MOVE) {
            return false;
        }
        if (mode == ContainerInput.PICKUP && button != 0) {
            return false;
        }

        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final InventoryContainer player = inventoryTracker.getInventoryContainer();
        final boolean toInventory = mode == ContainerInput.QUICK_MOVE;
        // For a pickup the destination is hud slot 0; a quick move needs a free inventory slot,
        // and -1 from firstEmptySlot makes the check below refuse the click.
        final int destinationSlot = toInventory ? firstEmptySlot(player) : 0;

        final BedrockItem template = this.getItem(TEMPLATE_SLOT);
        final BedrockItem input = this.getItem(INPUT_SLOT);
        final BedrockItem material = this.getItem(MATERIAL_SLOT);
        final BedrockItem result = this.getItem(RESULT_SLOT);
        // Crafting requires all three inputs and a computed preview; a full inventory also stops
        // here.
        if (template.isEmpty() || input.isEmpty() || material.isEmpty() || result.isEmpty() || destinationSlot < 0) {
            return false;
        }
        // A pickup cannot merge with an item already held, so the click is refused unless hud slot
        // 0 is empty.
        if (!toInventory && !inventoryTracker.getHudContainer().getItem(0).isEmpty()) {
            return false;
        }
        // The consume actions name each input by its network id, so an input without one cannot be
        // referenced in the request.
        if (template.netId() == null || input.netId() == null || material.netId() == null) {
            return false;
        }

        final CraftingDataStorage recipe = this.user.get(CraftingDataTracker.class).getRecipeData(this, "smithing_table");
        if (recipe == null) {
            return false;
        }

        final InventoryRequestTracker inventoryRequestTracker = this.user.get(InventoryRequestTracker.class);
        // This one id serves both as the request id and as the network id of the created output
        // that the take or place action moves from.
        final int resultNetId = inventoryRequestTracker.nextRequestId();
        // The recipe is crafted once, one item is consumed from each of the three input slots, and
        // the full result amount is moved from the created output to the destination with a
        // network id of 0.
        final List<ItemStackRequestAction> actions = List.of(
            new ItemStackRequestAction.CraftRecipeAction(recipe.networkId(), 1),
            new ItemStackRequestAction.ConsumeAction(1, new ItemStackRequestSlotInfo(this.getFullContainerName(TEMPLATE_SLOT), (byte) TEMPLATE_SLOT, template.netId())),
            new ItemStackRequestAction.ConsumeAction(1, new ItemStackRequestSlotInfo(this.getFullContainerName(INPUT_SLOT), (byte) INPUT_SLOT, input.netId())),
            new ItemStackRequestAction.ConsumeAction(1, new ItemStackRequestSlotInfo(this.getFullContainerName(MATERIAL_SLOT), (byte) MATERIAL_SLOT, material.netId())),
            resultAction(
                toInventory,
                result.amount(),
                new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) RESULT_SLOT, resultNetId),
                new ItemStackRequestSlotInfo(
                    toInventory
                        ? player.getFullContainerName(destinationSlot)
                        : inventoryTracker.getHudContainer().getFullContainerName(0),
                    (byte) destinationSlot,
                    0
                )
            )
        );
        final ItemStackRequestInfo request = new ItemStackRequestInfo(resultNetId, actions, List.of(), TextProcessingEventOrigin.unknown);
        // Copies are taken before the local changes below; the player inventory is copied only for
        // a quick move, since only then is it modified.
        inventoryRequestTracker.addRequest(new InventoryRequestStorage(
            request,
            resolvedStateId,
            inventoryTracker.getHudContainer().copy(),
            toInventory ? List.of(this.copy(), player.copy()) : List.of(this.copy())
        ));
        // The craft is applied locally right away: one item leaves each input (a material stack of
        // 3 leaves 2), the result slot is emptied, and the result appears at the destination.
        this.setItem(TEMPLATE_SLOT, itemAfterRemovingAmount(template, 1));
        this.setItem(INPUT_SLOT, itemAfterRemovingAmount(input, 1));
        this.setItem(MATERIAL_SLOT, itemAfterRemovingAmount(material, 1));
        this.setItem(RESULT_SLOT, BedrockItem.empty());
        if (toInventory) {
            player.setItem(destinationSlot, result.copy());
        } else {
            inventoryTracker.getHudContainer().setItem(0, result.copy());
        }
        // The request is sent only after the tracker holds it, with its id, and after the local
        // state is updated.
        PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{request});
        return true;
    }

    /**
     * A quick move places the result, a pickup takes it to the cursor, as at the cartography
     * table.
     */
    private static ItemStackRequestAction resultAction(final boolean quickMove, final int amount, final ItemStackRequestSlotInfo source, final ItemStackRequestSlotInfo destination) {
        // The same amount and slot infos are used in both cases; only the action type differs.
        return quickMove ? new ItemStackRequestAction.PlaceAction(amount, source, destination) : new ItemStackRequestAction.TakeAction(amount, source, destination);
    }

    @Override
    protected void onSlotChanged(final int slot, final BedrockItem oldItem, final BedrockItem newItem) {
        // Only changes to indices 0-2 (the inputs) affect the preview; the result index itself
        // does not trigger a recompute.
        if (slot >= 3) {
            return;
        }
        final BedrockItem preview = this.preview();
        // If the new preview matches the current result in item and amount, no content packet is
        // sent.
        if (!preview.isDifferent(this.items[3]) && preview.amount() == this.items[3].amount()) {
            return;
        }
        // The preview is written straight into the array and the whole container is resent to the
        // Java client.
        this.items[3] = preview;
        PacketFactory.sendJavaContainerSetContent(this.user, this);
    }

    BedrockItem preview() {
        final BedrockItem template = this.items[0];
        final BedrockItem base = this.items[1];
        final BedrockItem addition = this.items[2];
        // Any empty input gives an empty preview, which also blocks handleClick since it requires
        // a non-empty result.
        if (template.isEmpty() || base.isEmpty() || addition.isEmpty()) {
            return BedrockItem.empty();
        }

        final CraftingDataStorage recipe = this.user.get(CraftingDataTracker.class).getRecipeData(this, "smithing_table");
        // Without a smithing recipe matched for this container there is nothing to preview.
        if (recipe == null || !(recipe.recipe() instanceof SmithingRecipe smithingRecipe)) {
            return BedrockItem.empty();
        }
        // A transform recipe yields the recipe's result item, one at a time, carrying a copy of
        // the base item's tag; any other smithing recipe type is treated as a trim below.
        if (recipe.type() == RecipeType.SMITHING_TRANSFORM) {
            final BedrockItem output = smithingRecipe.getResult();
            if (output.isEmpty()) {
                return BedrockItem.empty();
            }
            output.setAmount(1);
            if (base.tag() != null) {
                output.setTag(base.tag().copy());
            }
            return output;
        }

        final TrimDataStorage trimData = this.user.get(TrimDataStorage.class);
        final ItemRewriter itemRewriter = this.user.get(ItemRewriter.class);
        // Trims are resolved by item identifier: the template's identifier selects a pattern and
        // the material's selects a trim material, each taking the first entry that matches.
        final String templateIdentifier = itemRewriter.itemIdentifier(template);
        final String materialIdentifier = itemRewriter.itemIdentifier(addition);
        if (trimData == null || templateIdentifier == null || materialIdentifier == null) {
            return BedrockItem.empty();
        }
        final String patternId = trimData.patterns().stream().filter(pattern -> pattern.itemName().equals(templateIdentifier)).map(TrimDataStorage.Pattern::patternId).findFirst().orElse(null);
        final String materialId = trimData.materials().stream().filter(material -> material.itemName().equals(materialIdentifier)).map(TrimDataStorage.Material::materialId).findFirst().orElse(null);
        // A template or material unknown to the trim data gives no result.
        if (patternId == null || materialId == null) {
            return BedrockItem.empty();
        }

        // The trimmed result is a single copy of the base without a network id, with a Trim
        // compound holding Material and Pattern ids added to a copy of its tag so the base item's
        // own tag is left unchanged.
        final BedrockItem output = base.copy();
        output.setAmount(1);
        output.setNetId(null);
        final CompoundTag tag = output.tag() == null ? new CompoundTag() : output.tag().copy();
        final CompoundTag trim = new CompoundTag();
        trim.putString("Material", materialId);
        trim.putString("Pattern", patternId);
        tag.put("Trim", trim);
        output.setTag(tag);
        return output;
    }

    // Prefers the main inventory over the hotbar (slots 0-8)
    private static int firstEmptySlot(final InventoryContainer player) {
        // Slots 9 up to the container size are searched first, then 0-8; for example with slots 9
        // onward full and slot 4 empty the result is 4, and -1 when no slot is empty.
        for (int i = 9; i < player.size(); i++) {
            if (player.getItem(i).isEmpty()) {
                return i;
            }
        }
        for (int i = 0; i < 9; i++) {
            if (player.getItem(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

}
