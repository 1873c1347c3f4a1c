// Working replacement of the packet library's HolderSet: a tag key or a list of registry ids.
package com.viaversion.viaversion.api.minecraft;

import java.util.Arrays;
import java.util.Objects;

public final class HolderSet {

    private final String tagKey;
    private final int[] ids;

    private HolderSet(final String tagKey, final int[] ids) {
        this.tagKey = tagKey;
        this.ids = ids;
    }

    public static HolderSet of(final String tagKey) {
        return new HolderSet(Objects.requireNonNull(tagKey), null);
    }

    public static HolderSet of(final int[] ids) {
        return new HolderSet(null, Objects.requireNonNull(ids));
    }

    public boolean hasTagKey() {
        return this.tagKey != null;
    }

    public boolean hasIds() {
        return this.ids != null;
    }

    public String tagKey() {
        return this.tagKey;
    }

    public int[] ids() {
        return this.ids;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof HolderSet other && Objects.equals(this.tagKey, other.tagKey) && Arrays.equals(this.ids, other.ids);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hashCode(this.tagKey) + Arrays.hashCode(this.ids);
    }

    @Override
    public String toString() {
        return this.tagKey != null ? "#" + this.tagKey : Arrays.toString(this.ids);
    }
}
