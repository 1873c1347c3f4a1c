// Stand-in for the game's class net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ClientboundUpdateAttributesPacket implements Packet<PacketListener> {
    private final int entityId;
    private final List<AttributeSnapshot> attributes;

    /**
     * This stub takes ready snapshots, while the game's public constructor takes the entity's
     * attribute instances and builds the snapshots itself.
     */
    public ClientboundUpdateAttributesPacket(final int entityId, final List<AttributeSnapshot> attributes) {
        this.entityId = entityId;
        this.attributes = List.copyOf(attributes);
    }

    public int getEntityId() {
        return this.entityId;
    }

    public List<AttributeSnapshot> getValues() {
        return this.attributes;
    }

    public record AttributeSnapshot(Holder<Attribute> attribute, double base, Collection<AttributeModifier> modifiers) {
    }
}
