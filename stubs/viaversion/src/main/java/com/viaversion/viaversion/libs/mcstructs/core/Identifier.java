// Working replacement of the text library's Identifier: a namespace and a path.
package com.viaversion.viaversion.libs.mcstructs.core;

public record Identifier(String namespace, String path) {

    /** Parses "namespace:path"; without a namespace it is minecraft. */
    public static Identifier of(final String identifier) {
        final int index = identifier.indexOf(':');
        if (index == -1) {
            return new Identifier("minecraft", identifier);
        }
        return new Identifier(index == 0 ? "minecraft" : identifier.substring(0, index), identifier.substring(index + 1));
    }

    public String get() {
        return this.namespace + ':' + this.path;
    }

    @Override
    public String toString() {
        return this.get();
    }
}
