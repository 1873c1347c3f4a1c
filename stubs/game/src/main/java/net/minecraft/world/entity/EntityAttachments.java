// Stand-in for the game's class net.minecraft.world.entity.EntityAttachments: attachment points by kind.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

public class EntityAttachments {
    private final Map<String, List<Vec3>> attachments;

    public EntityAttachments(final Map<String, List<Vec3>> attachments) {
        this.attachments = Map.copyOf(attachments);
    }

    public static EntityAttachments createDefault(final float width, final float height) {
        return new EntityAttachments(Map.of("passenger", List.of(new Vec3(0.0, height, 0.0)), "name_tag", List.of(new Vec3(0.0, height, 0.0))));
    }

    public List<Vec3> get(final String kind) {
        // Only passenger and name_tag exist here; other kinds give an empty list.
        return this.attachments.getOrDefault(kind, List.of());
    }
}
