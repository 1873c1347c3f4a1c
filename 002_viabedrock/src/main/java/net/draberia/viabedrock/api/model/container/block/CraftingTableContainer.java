/*
 * Maps a crafting table between Java's result-first slot order and Bedrock's separate result and
 * grid slots. It keeps ten stacks at item indexes that equal the Java slots, so javaSlot and
 * itemIndex coincide.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * A crafting table: Java slot 0 is the result (Bedrock 50), Java 1-9 the grid (Bedrock 32-40),
 * stored at the same item indexes as the Java slots.
 */
public class CraftingTableContainer extends Container {

    public static final int RESULT_SLOT = 50;
    public static final int FIRST_INPUT_SLOT = 32;
    private static final int GRID = 9;

    public CraftingTableContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        // One result slot plus the nine grid cells, ten in all.
        super(user, containerId, ContainerType.WORKBENCH, title, position, 1 + GRID, "crafting_table");
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        if (bedrockSlot == RESULT_SLOT) {
            return new FullContainerName(ContainerEnumName.CreatedOutputContainer, null);
        }
        // Bedrock 32 to 40 are the nine grid cells; 41 and above fall through to the exception.
        if (bedrockSlot >= FIRST_INPUT_SLOT && bedrockSlot < FIRST_INPUT_SLOT + GRID) {
            return new FullContainerName(ContainerEnumName.CraftingInputContainer, null);
        }
        throw new IllegalArgumentException("Invalid slot for Crafting Table Container: " + bedrockSlot);
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Reusing itemIndex works because storage order is Java order: Bedrock 50 gives 0, 32
        // gives 1 and 40 gives 9.
        return this.itemIndex(bedrockSlot);
    }

    @Override
    public int bedrockSlot(final int javaSlot) {
        if (javaSlot == 0) {
            return RESULT_SLOT;
        }
        // Java 5 gives 32 + 5 - 1 = 36; values outside 0-9 give -1.
        return javaSlot >= 1 && javaSlot <= GRID ? FIRST_INPUT_SLOT + javaSlot - 1 : -1;
    }

    @Override
    protected int itemIndex(final int bedrockSlot) {
        if (bedrockSlot == RESULT_SLOT) {
            return 0;
        }
        // Unknown Bedrock slots give -1 here instead of throwing, unlike getFullContainerName.
        return bedrockSlot >= FIRST_INPUT_SLOT && bedrockSlot < FIRST_INPUT_SLOT + GRID ? bedrockSlot - FIRST_INPUT_SLOT + 1 : -1;
    }

}
