// Working replacement of the packet library's Key: namespaced identifier helpers.
package com.viaversion.viaversion.util;

public final class Key {

    private Key() {
    }

    public static String of(final String namespace, final String path) {
        return namespace + ':' + path;
    }

    /** Adds the minecraft namespace to an identifier that has none. */
    public static String namespaced(final String identifier) {
        final int index = identifier.indexOf(':');
        if (index == -1) {
            return "minecraft:" + identifier;
        } else if (index == 0) {
            return "minecraft" + identifier;
        }
        return identifier;
    }

    /** Drops a leading minecraft namespace (or a bare leading colon). */
    public static String stripMinecraftNamespace(final String identifier) {
        if (identifier.startsWith("minecraft:")) {
            return identifier.substring(10);
        } else if (!identifier.isEmpty() && identifier.charAt(0) == ':') {
            return identifier.substring(1);
        }
        return identifier;
    }
}
