/*
 * Models the Bedrock HUD container, id 124 with 54 slots, and gives each slot it knows the
 * container name to use in a full container name. The cursor is at 0, the crafting input at 28 to
 * 40 (the 2x2 grid and the table grid together) and the created output at 50.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The Bedrock UI container: slot 0 is the cursor, 28-31 the player's 2x2 crafting grid, 32-40 a
 * crafting table's grid and 50 the created output.
 */
public class HudContainer extends Container {

    public static final byte CONTAINER_ID = 124;
    private static final int SIZE = 54;

    public HudContainer(final UserConnection user) {
        super(user, CONTAINER_ID, ContainerType.HUD, null, null, SIZE);
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        final ContainerEnumName name;
        if (bedrockSlot == 0) {
            name = ContainerEnumName.CursorContainer;
        } else if (bedrockSlot >= 28 && bedrockSlot <= 40) {
            name = ContainerEnumName.CraftingInputContainer;
        } else if (bedrockSlot == 50) {
            name = ContainerEnumName.CreatedOutputContainer;
        } else {
            // Every other slot, such as 1 or 45, has no name here and throws, so callers may pass
            // only 0, 28 to 40 or 50.
            throw new IllegalArgumentException("Invalid slot for HUD Container: " + bedrockSlot);
        }
        // Every slot named here gets null as the second part of the name.
        return new FullContainerName(name, null);
    }

}
