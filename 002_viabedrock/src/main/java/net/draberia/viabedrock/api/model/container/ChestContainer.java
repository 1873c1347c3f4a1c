/*
 * Models a chest-like container that is either tied to a block in the world or logical, with no
 * block position. For block-backed instances, the block's tag is looked up through ChunkTracker
 * and BlockStateRewriter to choose the container name used in item stack requests. opensAt uses
 * the same lookup to check a position. Logical instances take a Java-side size from ContainerUi
 * that can differ from the Bedrock slot count, so slot mapping, item ordering and request slot
 * resolution branch on the logical flag.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public class ChestContainer extends Container {

    public static final int JAVA_WINDOW_SLOTS = 54;
    /**
     * Block tags accepted as chest-like. They are also passed to Container as its valid block
     * tags.
     */
    private static final Set<String> BLOCK_TAGS = Set.of("chest", "trapped_chest", "barrel", "shulker_box", "ender_chest");

    /**
     * Container name returned by getFullContainerName for every slot. It is fixed at construction
     * from the block tag.
     */
    private final ContainerEnumName requestName;
    /**
     * Slot count exposed to Java. It equals slots unless the container is logical.
     */
    private final int javaSlots;
    private final boolean logical;

    public ChestContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition blockPosition, final int slots) {
        this(user, containerId, ContainerType.CONTAINER, title, blockPosition, slots);
    }

    public ChestContainer(final UserConnection user, final byte containerId, final ContainerType containerType, final TextComponent title, final BlockPosition blockPosition, final int slots) {
        // The public constructors keep the Java size equal to the Bedrock size and are never
        // logical.
        this(user, containerId, containerType, title, blockPosition, slots, slots, false);
    }

    private ChestContainer(
        final UserConnection user,
        final byte containerId,
        final ContainerType containerType,
        final TextComponent title,
        final BlockPosition blockPosition,
        final int slots,
        final int javaSlots,
        final boolean logical
    ) {
        super(user, containerId, containerType, title, blockPosition, slots, BLOCK_TAGS.toArray(String[]::new));
        this.javaSlots = javaSlots;
        this.logical = logical;
        // Without a block position the tag stays null, which requestName maps to
        // LevelEntityContainer.
        final String tag = blockPosition == null
            ? null
            : user.get(BlockStateRewriter.class).tag(user.get(ChunkTracker.class).getBlockState(blockPosition));
        this.requestName = requestName(tag);
    }

    public static boolean opensAt(final UserConnection user, final BlockPosition position) {
        final ChunkTracker chunks = user.get(ChunkTracker.class);
        // When the chunk section is not tracked, the position is treated as not opening a chest,
        // and getBlockState is never asked.
        if (chunks.getChunkSection(position) == null) {
            return false;
        }
        final String tag = user.get(BlockStateRewriter.class).tag(chunks.getBlockState(position));
        return tag != null && BLOCK_TAGS.contains(tag);
    }

    public static ChestContainer logical(final UserConnection user, final byte containerId, final TextComponent title, final int slots) {
        // The slot count is validated first. ContainerUi then derives the Java size from it, which
        // may differ from slots.
        ContainerUi.Kind.LOGICAL_CHEST.validateContainerSlots(slots);
        return new ChestContainer(user, containerId, ContainerType.CONTAINER, title, null, slots,
            ContainerUi.Kind.LOGICAL_CHEST.javaContainerSlots(slots), true);
    }

    @Override
    public FullContainerName getFullContainerName(int containerSlot) {
        return new FullContainerName(this.requestName, null);
    }

    public boolean logical() {
        return this.logical;
    }

    @Override
    public int javaSize() {
        return this.javaSlots;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Slots outside either size map to -1. For example, with 300 slots and 54 Java slots, slot
        // 60 maps to -1 and slot 10 maps to 10.
        return bedrockSlot >= 0 && bedrockSlot < this.size() && bedrockSlot < this.javaSlots ? bedrockSlot : -1;
    }

    @Override
    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] items) {
        if (!this.logical()) {
            return items;
        }
        // Logical containers expose only the first javaSlots items. If there are fewer items than
        // that, the remaining slots stay empty.
        final BedrockItem[] visible = BedrockItem.emptyArray(this.javaSlots);
        System.arraycopy(items, 0, visible, 0, Math.min(items.length, visible.length));
        return visible;
    }

    @Override
    public int slotFromRequest(final int requestSlot) {
        if (!this.logical()) {
            return super.slotFromRequest(requestSlot);
        }
        // A request slot resolves only when it names exactly one container slot. Ambiguous aliases
        // give -1.
        final int[] slots = this.requestSlotAliases(requestSlot);
        return slots.length == 1 ? slots[0] : -1;
    }

    @Override
    public boolean ownsBedrockSlot(final FullContainerName container, final int bedrockSlot) {
        if (!this.logical()) {
            return super.ownsBedrockSlot(container, bedrockSlot);
        }
        // Requires this container's own name and at least one alias for the slot.
        return container.equals(this.getFullContainerName(0)) && this.requestSlotAliases(bedrockSlot).length > 0;
    }

    public int[] requestSlotAliases(final int requestSlot) {
        // Request slots outside 0..255 have no aliases.
        if (requestSlot < 0 || requestSlot > 255) {
            return new int[0];
        }
        // Counts the slots below size that are congruent to requestSlot modulo 256. Example: with
        // size 600 and requestSlot 10, (599-10)/256+1 = 3, giving slots 10, 266 and 522. With size
        // 50, requestSlot 100 gives 0.
        final int count = requestSlot >= this.size() ? 0 : ((this.size() - 1 - requestSlot) / 256) + 1;
        final int[] slots = new int[count];
        for (int index = 0; index < count; index++) {
            slots[index] = requestSlot + index * 256;
        }
        return slots;
    }

    /**
     * Barrels and shulker boxes get their own names. Every other tag, including null, uses
     * LevelEntityContainer.
     */
    private static ContainerEnumName requestName(final String tag) {
        return "barrel".equals(tag)
            ? ContainerEnumName.BarrelContainer
            : "shulker_box".equals(tag)
                ? ContainerEnumName.ShulkerBoxContainer
                : ContainerEnumName.LevelEntityContainer;
    }

}
