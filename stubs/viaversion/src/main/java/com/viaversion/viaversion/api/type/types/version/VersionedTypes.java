// Working replacement of the packet library's VersionedTypes: the version-specific types by protocol version.
package com.viaversion.viaversion.api.type.types.version;

public final class VersionedTypes {

    public static final Types26_3 V26_3 = new Types26_3();

    private VersionedTypes() {
    }
}
