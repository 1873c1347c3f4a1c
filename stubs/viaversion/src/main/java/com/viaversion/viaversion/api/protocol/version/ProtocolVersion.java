// Working replacement of the packet library's ProtocolVersion: a Java edition protocol version, ordered by number.
package com.viaversion.viaversion.api.protocol.version;

import java.util.Comparator;

/**
 * Compares by number unless either version gives a custom comparator, this one's first; equality
 * needs both number and name, so 777 under another name is unequal.
 */
public class ProtocolVersion implements Comparable<ProtocolVersion> {

    public static final ProtocolVersion v26_3 = new ProtocolVersion(777, "26.3");

    private final int version;
    private final String name;

    public ProtocolVersion(final int version, final String name) {
        this.version = version;
        this.name = name;
    }

    public int getVersion() {
        return this.version;
    }

    /** Orders versions that don't follow their numbers; null for plain numeric order. */
    protected Comparator<ProtocolVersion> customComparator() {
        return null;
    }

    @Override
    public int compareTo(final ProtocolVersion other) {
        final Comparator<ProtocolVersion> comparator = this.customComparator() != null ? this.customComparator() : other.customComparator();
        return comparator != null ? comparator.compare(this, other) : Integer.compare(this.version, other.version);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ProtocolVersion other && this.version == other.version && this.name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * this.version + this.name.hashCode();
    }

    @Override
    public String toString() {
        return this.name + " (" + this.version + ")";
    }
}
