/*
 * Maps block identifiers, as written in commands or data, onto the names present in a given
 * primary registry. The constructor snapshots the registry and derives the sorted set of
 * namespaces it contains. resolve then tries the exact, lower-cased, minecraft-prefixed, aliased
 * and other-namespace forms, in that order. Restriction groups and built-in aliases come from two
 * bundled JSON resources loaded once when the class initialises, and restrictionBlocks expands
 * group names into their resolved members.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

public final class BlockRegistryNames {

    /**
     * Loaded during class initialisation; a missing or unreadable resource throws there, so the
     * class cannot be loaded at all.
     */
    private static final Map<String, String> BUILTIN_ALIASES = loadAliases();
    private static final Map<String, List<String>> RESTRICTION_GROUPS = loadRestrictionGroups();

    private final Set<String> primary;
    private final Map<String, String> aliases;
    private final Set<String> namespaces;

    public BlockRegistryNames(final Collection<String> primary) {
        this(primary, BUILTIN_ALIASES);
    }

    public BlockRegistryNames(final Collection<String> primary, final Map<String, String> legacyAliases) {
        this.primary = Set.copyOf(primary);
        this.aliases = Map.copyOf(legacyAliases);
        // Namespaces are ordered by unsigned UTF-8 bytes, which fixes the order resolve tries them
        // in: if both a:stone and b:stone exist, unqualified stone resolves to a:stone. Names
        // without a colon contribute no namespace.
        final Set<String> namespaces = new TreeSet<>((left, right) -> Arrays.compareUnsigned(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8)));
        for (final String name : this.primary) {
            final int separator = name.indexOf(':');
            if (separator >= 0) namespaces.add(name.substring(0, separator));
        }
        this.namespaces = Collections.unmodifiableSet(namespaces);
    }

    public boolean isRestrictionGroup(final String identifier) {
        return RESTRICTION_GROUPS.containsKey(identifier);
    }

    /**
     * Returns the registry name for identifier, or null. Only ASCII A-Z is lower-cased, so the
     * result does not depend on locale; e.g. Stone becomes minecraft:stone if that is registered.
     * An alias counts only when its target is itself in the primary set.
     */
    public String resolve(final String identifier) {
        if (this.primary.contains(identifier)) return identifier;
        final StringBuilder folded = new StringBuilder(identifier.length());
        for (int i = 0; i < identifier.length(); i++) {
            final char value = identifier.charAt(i);
            folded.append(value >= 'A' && value <= 'Z' ? (char) (value + 'a' - 'A') : value);
        }
        final String normalized = folded.toString();
        final boolean qualified = normalized.indexOf(':') >= 0;
        final String name = qualified ? normalized : "minecraft:" + normalized;
        if (this.primary.contains(name)) return name;
        final String alias = this.aliases.get(name);
        if (alias != null && this.primary.contains(alias)) return alias;
        // Other namespaces are tried only for unqualified input; a qualified name that is neither
        // registered nor aliased fails.
        if (!qualified) {
            for (final String namespace : this.namespaces) {
                final String candidate = namespace + ':' + normalized;
                if (this.primary.contains(candidate)) return candidate;
            }
        }
        return null;
    }

    public Set<String> restrictionBlocks(final String[] identifiers) {
        return this.restrictionBlocks(identifiers, this::resolve);
    }

    /**
     * Package-private variant taking the lookup, so the expansion can be exercised without a real
     * registry. The result keeps first-seen order and drops duplicates.
     */
    Set<String> restrictionBlocks(final String[] identifiers, final Function<String, String> lookup) {
        final Set<String> result = new LinkedHashSet<>();
        for (final String identifier : identifiers) {
            // Bare identifiers are qualified with minecraft: before the group lookup, so groups
            // are keyed by qualified name.
            final String qualified = identifier.indexOf(':') >= 0 ? identifier : "minecraft:" + identifier;
            final List<String> group = RESTRICTION_GROUPS.get(qualified);
            if (group != null) {
                for (final String member : group) {
                    final String resolved = lookup.apply(member);
                    // Expansion of a group stops at the first member that does not resolve;
                    // members already added are kept and later members are skipped.
                    if (resolved == null) break;
                    result.add(resolved);
                }
                continue;
            }
            final String resolved = lookup.apply(qualified);
            if (resolved != null) result.add(resolved);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * Expects a JSON object whose values are arrays of strings; the returned map and its lists are
     * immutable.
     */
    private static Map<String, List<String>> loadRestrictionGroups() {
        final String path = "/assets/viabedrock/data/bedrock/block_restriction_groups.json";
        try (final InputStream input = BlockRegistryNames.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native block restriction groups");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, List<String>> groups = new HashMap<>();
            json.entrySet().forEach(entry -> groups.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(value -> value.getAsString()).toList()));
            return Map.copyOf(groups);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native block restriction groups", e);
        }
    }

    /**
     * Expects a JSON object mapping each alias to a single target name string.
     */
    private static Map<String, String> loadAliases() {
        final String path = "/assets/viabedrock/data/bedrock/block_registry_aliases.json";
        try (final InputStream input = BlockRegistryNames.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing native block registry aliases");
            final JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            final Map<String, String> aliases = new HashMap<>();
            json.entrySet().forEach(entry -> aliases.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(aliases);
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to load native block registry aliases", e);
        }
    }
}
