package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeBossBarTints;

/**
 * The shown boss bars' names and progress, in the order they were added, and the tints of those
 * whose Bedrock colour Java lacks.
 */
public final class BossBarStorage implements StorableObject {

    private final Map<UUID, Integer> tints = new LinkedHashMap<>();
    private final Map<UUID, Bar> bars = new LinkedHashMap<>();

    /**
     * Adds the bar, or changes a shown one where a null name or progress keeps the bar's own.
     */
    public void setBar(final UUID bar, final String name, final Float progress) {
        final Bar old = this.bars.get(bar);
        if (old == null && (name == null || progress == null)) return;
        this.bars.put(bar, new Bar(name == null ? old.name() : name, progress == null ? old.progress() : progress));
    }

    public void removeBar(final UUID bar) {
        this.bars.remove(bar);
    }

    public List<String> names() {
        return this.bars.values().stream().map(Bar::name).toList();
    }

    public List<Float> progress() {
        return this.bars.values().stream().map(Bar::progress).toList();
    }

    /**
     * Sets the bar's tint, or removes it when rgb is null; true when the tints changed.
     */
    public boolean setTint(final UUID bar, final Integer rgb) {
        return !Objects.equals(rgb == null ? this.tints.remove(bar) : this.tints.put(bar, rgb), rgb);
    }

    public NativeBossBarTints tints() {
        return new NativeBossBarTints(this.tints.entrySet().stream().map(tint -> new NativeBossBarTints.Bar(tint.getKey(), tint.getValue())).toList());
    }

    private record Bar(String name, float progress) {
    }

}
