// Working replacement of the packet library's SpecialProtocolVersion: a version ordered as the version it stands beside.
package com.viaversion.viaversion.protocol;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import java.util.Comparator;

public class SpecialProtocolVersion extends ProtocolVersion {

    private final ProtocolVersion origin;

    public SpecialProtocolVersion(final int version, final String name, final ProtocolVersion origin) {
        super(version, name);
        this.origin = origin;
    }

    public ProtocolVersion getOrigin() {
        return this.origin;
    }

    @Override
    protected Comparator<ProtocolVersion> customComparator() {
        return (first, second) -> {
            final ProtocolVersion a = first instanceof SpecialProtocolVersion special ? special.origin : first;
            final ProtocolVersion b = second instanceof SpecialProtocolVersion special ? special.origin : second;
            return a == b || a.equals(b) ? 0 : a.compareTo(b);
        };
    }
}
