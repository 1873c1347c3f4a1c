/*
 * Keeps the three anvil stacks at item indexes equal to their Java slots and recomputes the result
 * preview from the input, the material and the typed name whenever a slot changes or the client
 * renames. The preview comes from AnvilRules.vanilla(), which reads identifiers and tags through
 * the names adapter. refresh stores the outcome at the result index and sends the contents, and
 * separately the cost, to the Java client only when each differs from what was last sent.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.List;

import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * Anvil with Bedrock slots 1 (input), 2 (material) and 50 (result preview), which map to Java
 * slots 0, 1 and 2. The server sends no result, so the preview and its cost are worked out here
 * from the vanilla anvil rules.
 */
public final class AnvilContainer extends InputContainer {

    /**
     * Adapter that gives AnvilRules each stack's identifier and recipe tags, fetching the
     * connection's ItemRewriter afresh on every call.
     */
    private final AnvilRules.Items names = new AnvilRules.Items() {
        @Override
        public String id(final BedrockItem item) {
            return AnvilContainer.this.user.get(ItemRewriter.class).itemIdentifier(item);
        }

        @Override
        public List<String> tags(final BedrockItem item) {
            final ItemRecipeDescriptor descriptor = AnvilContainer.this.user.get(ItemRewriter.class).recipeDescriptor(item);
            // A stack with no recipe descriptor counts as having no tags rather than failing.
            return descriptor == null ? List.of() : List.copyOf(descriptor.tags());
        }
    };
    /**
     * Null until the client first sends a rename.
     */
    private String name;
    /**
     * Cost last sent to the client; since it starts at 0, a preview that costs 0 sends no property
     * update.
     */
    private int cost;

    public AnvilContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        super(user, containerId, ContainerType.ANVIL, title, position, 3, "anvil");
    }

    @Override
    protected int[] inputSlots() {
        // Bedrock input and material slots only; the preview slot 50 is not an input.
        return new int[]{1, 2};
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        final ContainerEnumName containerName = switch (slot) {
            case 1 -> ContainerEnumName.AnvilInputContainer;
            case 2 -> ContainerEnumName.AnvilMaterialContainer;
            case 50 -> ContainerEnumName.AnvilResultPreviewContainer;
            default -> throw new IllegalArgumentException("Invalid anvil slot: " + slot);
        };
        return new FullContainerName(containerName, null);
    }

    @Override
    public int javaSlot(final int slot) {
        // Inverse of bedrockSlot; any other slot gives -1.
        return slot == 1 ? 0 : slot == 2 ? 1 : slot == 50 ? 2 : -1;
    }

    @Override
    public int bedrockSlot(final int slot) {
        return slot == 0 ? 1 : slot == 1 ? 2 : slot == 2 ? 50 : -1;
    }

    @Override
    protected int itemIndex(final int slot) {
        // Item indexes follow Java order, so items[0], items[1] and items[2] hold input, material
        // and preview.
        return javaSlot(slot);
    }

    /**
     * A result slot written from outside is replaced by the preview again.
     */
    @Override
    protected void onSlotChanged(final int slot, final BedrockItem previous, final BedrockItem item) {
        // The slot and both stacks are ignored: any change, even to the preview itself, leads to a
        // full recomputation.
        this.refresh();
    }

    /**
     * The name the client typed; the preview is worked out again with it.
     */
    public void rename(final String name) {
        this.name = name;
        this.refresh();
    }

    /**
     * Here slot is in Java numbering, so 2 is the preview; the short-circuit keeps the base
     * handler from ever seeing that click.
     */
    @Override
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        // Taking the result is not translated, so the click is refused.
        return slot != 2 && super.handleClick(revision, slot, button, action);
    }

    /**
     * Resends the contents when the result changes, and the cost (window property 0) when it
     * changes.
     */
    private void refresh() {
        final AnvilRules.Preview preview = AnvilRules.vanilla().preview(this.items[0], this.items[1], this.name, this.names);
        // The amount is compared as well, so a preview that changes only in count is still resent.
        if (preview.result().isDifferent(this.items[2]) || preview.result().amount() != this.items[2].amount()) {
            this.items[2] = preview.result();
            PacketFactory.sendJavaContainerSetContent(this.user, this);
        }
        if (preview.cost() != this.cost) {
            this.cost = preview.cost();
            final PacketWrapper data = PacketWrapper.create(ClientboundPackets26_3.CONTAINER_SET_DATA, this.user);
            // Container ids above 127 are held as negative bytes; the unsigned conversion writes
            // them as 128 to 255.
            data.write(Types.VAR_INT, Byte.toUnsignedInt(this.javaContainerId()));
            data.write(Types.SHORT, (short) 0);
            data.write(Types.SHORT, (short) this.cost);
            data.send(BedrockProtocol.class);
        }
    }

}
