/*
 * Keeps, per structure template name, the block positions still waiting for that template, so one
 * answer can be applied to every position that asked for it. of attaches one instance to a
 * connection on first use. At most 16 names are held; the oldest is dropped to make room.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StructureTemplateQueries implements StorableObject {
    static final int MAX_PENDING_NAMES = 16;

    private final Map<String, Set<BlockPosition>> pending = new LinkedHashMap<>();

    public static StructureTemplateQueries of(final UserConnection user) {
        StructureTemplateQueries queries = user.get(StructureTemplateQueries.class);
        if (queries == null) {
            queries = new StructureTemplateQueries();
            user.put(queries);
        }
        return queries;
    }

    public void add(final String name, final BlockPosition position) {
        // Only a new name can evict, and it evicts the earliest inserted one. With 16 names
        // pending, adding a 17th drops the first name and all its positions. Positions under one
        // name are not limited, and duplicates collapse in the set.
        if (!this.pending.containsKey(name) && this.pending.size() >= MAX_PENDING_NAMES) {
            this.pending.remove(this.pending.keySet().iterator().next());
        }
        this.pending.computeIfAbsent(name, key -> new LinkedHashSet<>()).add(position);
    }

    public List<BlockPosition> complete(final String name) {
        final Set<BlockPosition> positions = this.pending.remove(name);
        // Removes the name. It returns the positions in the order they were first added, and an
        // empty list for an unknown or evicted name or a repeated call.
        return positions != null ? new ArrayList<>(positions) : List.of();
    }
}
