/*
 * Adds a Java attribute store and a dead flag to the shared entity model. updateAttributes turns
 * each attribute name into its index in a fixed list of Java attribute names and records the
 * attribute under that name. It then writes all the attributes of one call into a single Java
 * update attributes packet for this entity's Java id.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.EntityAttribute;

/**
 * An entity that has attributes and can die.
 */
public class LivingEntity extends Entity {

    /**
     * The Java attribute registry, in id order.
     */
    private static final List<String> JAVA_ATTRIBUTES = List.of(
        "minecraft:armor", "minecraft:armor_toughness", "minecraft:attack_damage", "minecraft:attack_knockback",
        "minecraft:attack_speed", "minecraft:block_break_speed", "minecraft:block_interaction_range", "minecraft:burning_time",
        "minecraft:camera_distance", "minecraft:explosion_knockback_resistance", "minecraft:entity_interaction_range",
        "minecraft:fall_damage_multiplier", "minecraft:flying_speed", "minecraft:follow_range", "minecraft:gravity",
        "minecraft:jump_strength", "minecraft:knockback_resistance", "minecraft:luck", "minecraft:max_absorption",
        "minecraft:max_health", "minecraft:mining_efficiency", "minecraft:movement_efficiency", "minecraft:movement_speed",
        "minecraft:oxygen_bonus", "minecraft:safe_fall_distance", "minecraft:scale", "minecraft:sneaking_speed",
        "minecraft:spawn_reinforcements", "minecraft:step_height", "minecraft:submerged_mining_speed",
        "minecraft:sweeping_damage_ratio", "minecraft:tempt_range", "minecraft:water_movement_efficiency",
        "minecraft:waypoint_transmit_range", "minecraft:waypoint_receive_range"
    );

    /**
     * Holds the last attribute sent under each name, and a later update with the same name
     * replaces the entry.
     */
    private final Map<String, EntityAttribute> attributes = new HashMap<>();
    private boolean dead;

    public LivingEntity(final UserConnection user, final long uniqueId, final long runtimeId, final String type, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType) {
        super(user, uniqueId, runtimeId, type, javaId, javaUuid, javaType);
    }

    /**
     * Keeps the Java attributes and sends them to the client, each clamped to its bounds.
     */
    public void updateAttributes(final EntityAttribute... attributes) {
        // The packet is built before any name is checked. An unknown name throws partway through,
        // so nothing is sent, but the attributes before it are already stored.
        final PacketWrapper updateAttributes = PacketWrapper.create(ClientboundPackets26_3.UPDATE_ATTRIBUTES, this.user);
        updateAttributes.write(Types.VAR_INT, this.javaId());
        // The count is written first, so each attribute must add exactly one entry. An empty call
        // still sends a packet with a count of 0.
        updateAttributes.write(Types.VAR_INT, attributes.length);
        for (final EntityAttribute attribute : attributes) {
            // The id is the attribute's position in JAVA_ATTRIBUTES, so minecraft:max_health gives
            // 19.
            final int id = JAVA_ATTRIBUTES.indexOf(attribute.name());
            if (id == -1) {
                throw new IllegalArgumentException("Unknown Java attribute " + attribute.name());
            }
            this.attributes.put(attribute.name(), attribute);
            updateAttributes.write(Types.VAR_INT, id);
            // Example: value 25 with bounds 0 and 20 is sent as 20, while the stored entry keeps
            // 25. Math.clamp throws when the minimum is above the maximum.
            updateAttributes.write(Types.DOUBLE, (double) Math.clamp(attribute.value(), attribute.minValue(), attribute.maxValue()));
            // No modifiers are written, so the client receives only the clamped value.
            updateAttributes.write(Types.VAR_INT, 0); // modifiers
        }
        updateAttributes.send(BedrockProtocol.class);
    }

    public boolean isDead() {
        return this.dead;
    }

    public void setDead(final boolean dead) {
        this.dead = dead;
    }

}
