package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeBossBarTints;

/**
 * The tints of the shown boss bars whose Bedrock colour Java lacks.
 */
public final class BossBarStorage implements StorableObject {

    private final Map<UUID, Integer> tints = new LinkedHashMap<>();

    /**
     * Sets the bar's tint, or removes it when rgb is null; true when the tints changed.
     */
    public boolean setTint(final UUID bar, final Integer rgb) {
        return !Objects.equals(rgb == null ? this.tints.remove(bar) : this.tints.put(bar, rgb), rgb);
    }

    public NativeBossBarTints tints() {
        return new NativeBossBarTints(this.tints.entrySet().stream().map(tint -> new NativeBossBarTints.Bar(tint.getKey(), tint.getValue())).toList());
    }

}
