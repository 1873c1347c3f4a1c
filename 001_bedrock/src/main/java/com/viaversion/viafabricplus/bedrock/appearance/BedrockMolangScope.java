/*
 * Holds Molang scope bindings under lower-cased names, copied from a source scope at construction.
 * Lookups go through an identity-keyed cache of the exact name strings asked for. Every write that
 * changes a binding clears that cache and bumps a revision counter, so callers can tell the
 * bindings changed. A read-only flag makes set refuse writes. copy yields a writable scope with
 * its own HashMap that shares the same property objects.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import net.draberia.viabedrock.api.util.MoLangEngine;

import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.Value;

final class BedrockMolangScope implements MoLangEngine.RevisionedScope {
    private final Map<String, ObjectProperty> bindings;
    /**
     * Keyed by string identity rather than equality, so repeated lookups with the same String
     * object skip both map lookups in bindings.
     */
    private final Map<String, ObjectProperty> byInstance = new IdentityHashMap<>();
    private boolean readOnly;
    private long revision;

    BedrockMolangScope(final Scope source) {
        this(new HashMap<>());
        source.entries().forEach((name, property) -> this.bindings.put(name.toLowerCase(Locale.ROOT), property));
    }

    private BedrockMolangScope(final Map<String, ObjectProperty> bindings) {
        this.bindings = bindings;
    }

    public ObjectProperty getProperty(final String name) {
        ObjectProperty property = this.byInstance.get(name);
        if (property != null) {
            return property;
        }
        property = this.bindings.get(name);
        // The exact spelling is tried first; the lower-cased fallback finds names asked for in
        // another case, since bindings are stored lower-cased.
        if (property == null) {
            property = this.bindings.get(name.toLowerCase(Locale.ROOT));
        }
        if (property != null) {
            // The cache is bounded at 256 entries by clearing it wholesale instead of evicting
            // single names.
            if (this.byInstance.size() >= 256) {
                this.byInstance.clear();
            }
            this.byInstance.put(name, property);
        }
        return property;
    }

    @Override
    public boolean set(final String name, final Value value) {
        if (this.readOnly) {
            return false;
        }
        final String key = name.toLowerCase(Locale.ROOT);
        final ObjectProperty existing = this.bindings.get(key);
        // Setting the same value instance again changes nothing and leaves the revision untouched.
        if (existing != null && value != null && existing.value() == value) {
            return true;
        }
        // A null value deletes the binding instead of storing null.
        if (value == null) {
            this.bindings.remove(key);
        } else {
            this.bindings.put(key, ObjectProperty.property(value, false));
        }
        // The cache must be dropped because it may still hold the property object that was just
        // replaced or removed.
        this.byInstance.clear();
        this.revision++;
        return true;
    }

    public long revision() {
        return this.revision;
    }

    @Override
    public Scope copy() {
        return new BedrockMolangScope(new HashMap<>(this.bindings));
    }

    public void readOnly(final boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean readOnly() {
        return this.readOnly;
    }

    @Override
    public Map<String, ObjectProperty> entries() {
        return this.bindings;
    }
}
