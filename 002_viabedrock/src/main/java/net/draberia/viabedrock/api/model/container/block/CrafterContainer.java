/*
 * Exposes a crafter block as a nine-slot container whose every Bedrock slot reports the crafter
 * block container name.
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
 * A crafter block: its 3x3 grid in slots 0-8, row by row, on both sides.
 */
public class CrafterContainer extends Container {

    public CrafterContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        // Nine slots, one per grid cell.
        super(user, containerId, ContainerType.CRAFTER, title, position, 9, "crafter");
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        // The slot number is not checked, so even a value outside 0-8 gets the same name.
        return new FullContainerName(ContainerEnumName.CrafterBlockContainer, null);
    }

}
