package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The player's armor (container 120, head to feet) or offhand (container 119): slots that the Java
 * client sees only inside its inventory window.
 */
public class EquipmentContainer extends Container {

    public static final byte OFFHAND_ID = 119;
    public static final byte ARMOR_ID = 120;

    private final ContainerEnumName name;

    public EquipmentContainer(final UserConnection user, final byte containerId, final int slots, final ContainerEnumName name) {
        super(user, containerId, ContainerType.INVENTORY, null, null, slots);
        this.name = name;
    }

    @Override
    public FullContainerName getFullContainerName(final int bedrockSlot) {
        return new FullContainerName(this.name, null);
    }

}
