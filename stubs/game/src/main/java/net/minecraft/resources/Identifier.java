// Stand-in for the game's class net.minecraft.resources.Identifier (namespace:path).
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    /**
     * Bad text makes decoding throw in this stub; the game's codec returns an error result
     * instead.
     */
    public static final Codec<Identifier> CODEC = Codec.STRING.xmap(Identifier::parse, Identifier::toString);
    private final String namespace;
    private final String path;

    private Identifier(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // The game throws its own identifier exception type here, not an
            // IllegalArgumentException, so code catching this exception may behave differently
            // against the game.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(final String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(final String text) {
        final int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text)
                : fromNamespaceAndPath(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier tryParse(final String text) {
        try {
            return parse(text);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isValidNamespace(final String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            final char c = namespace.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public static boolean isValidPath(final String path) {
        for (int i = 0; i < path.length(); i++) {
            final char c = path.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
        }
        return true;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    public Identifier withPath(final String path) {
        return fromNamespaceAndPath(this.namespace, path);
    }

    public Identifier withPath(final UnaryOperator<String> modifier) {
        return withPath(modifier.apply(this.path));
    }

    public Identifier withPrefix(final String prefix) {
        return withPath(prefix + this.path);
    }

    public Identifier withSuffix(final String suffix) {
        return withPath(this.path + suffix);
    }

    public String toLanguageKey(final String type) {
        return type + "." + this.namespace + "." + this.path.replace('/', '.');
    }

    @Override
    public int compareTo(final Identifier other) {
        final int path = this.path.compareTo(other.path);
        return path != 0 ? path : this.namespace.compareTo(other.namespace);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Identifier id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
