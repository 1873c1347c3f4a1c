// Stand-in for the game's class net.minecraft.network.syncher.SynchedEntityData: the entity's data values by accessor id.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_IDS = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(final Entity entity) {
        this.entity = entity;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(final Class<? extends Entity> owner) {
        int id = 0;
        for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
            final Integer next = NEXT_IDS.get(type);
            if (next != null) {
                id = next;
                break;
            }
        }
        id = Math.max(id, NEXT_IDS.getOrDefault(owner, 0));
        NEXT_IDS.put(owner, id + 1);
        return new EntityDataAccessor<>(id);
    }

    public Entity getEntity() {
        return this.entity;
    }

    public <T> void define(final EntityDataAccessor<T> accessor, final T value) {
        this.values.putIfAbsent(accessor.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final EntityDataAccessor<T> accessor) {
        return (T) this.values.get(accessor.id());
    }

    /**
     * This stub only stores the value; the game's set also marks a changed value for syncing and
     * notifies the entity.
     */
    public <T> void set(final EntityDataAccessor<T> accessor, final T value) {
        this.values.put(accessor.id(), value);
    }
}
