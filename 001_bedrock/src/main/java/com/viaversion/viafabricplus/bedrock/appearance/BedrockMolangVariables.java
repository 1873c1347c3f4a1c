/*
 * Stores Molang variables keyed by a 64-bit hash of the lower-cased name with a "variable."
 * prefix. A slot registry shared by all instances maps hashes to indices in a per-instance slot
 * array, and hashes without an index go to an overflow map. Nested objects are Members maps keyed
 * by a hash of the bare member name. Values are deep-copied on every write, so a stored Members is
 * never the caller's object. Name-to-hash results are cached per instance and globally, and each
 * cache is bounded by clearing it.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draberia.viabedrock.api.model.MolangVariables;
import net.draberia.viabedrock.api.util.MoLangEngine;
import net.draberia.viabedrock.api.util.MoLangSlots;

import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

final class BedrockMolangVariables extends MutableObjectBinding implements MoLangEngine.KeyedMembers, MoLangEngine.SlottedMembers {
    /**
     * Shared sentinel returned for any missing variable, so reads never yield null.
     */
    private static final Value UNSET = new Unset();
    private static final ObjectProperty UNSET_PROPERTY = ObjectProperty.property(UNSET, false);
    /**
     * Global caches shared across instances and threads; ROOT_HASHES hashes with the "variable."
     * prefix, while MEMBER_HASHES hashes the bare name.
     */
    private static final Map<String, Long> ROOT_HASHES = new ConcurrentHashMap<>();
    private static final Map<String, Long> MEMBER_HASHES = new ConcurrentHashMap<>();
    /**
     * Shared, so a given hash maps to the same slot index in every instance's slot array.
     */
    private static final MoLangSlots.Registry<Long> SLOTS = new MoLangSlots.Registry<>(65_536);
    /**
     * These handles are computed at class load and must stay below SLOTS and the hash caches,
     * since static initialisers run in order. A negative slot means the registry gave no index.
     */
    static final Handle PARTICLE_AGE = handle("particle_age");
    static final Handle PARTICLE_LIFETIME = handle("particle_lifetime");
    static final Handle EMITTER_AGE = handle("emitter_age");
    static final Handle EMITTER_LIFETIME = handle("emitter_lifetime");
    static final Handle PARTICLE_RANDOM_1 = handle("particle_random_1");
    static final Handle PARTICLE_RANDOM_2 = handle("particle_random_2");
    static final Handle PARTICLE_RANDOM_3 = handle("particle_random_3");
    static final Handle PARTICLE_RANDOM_4 = handle("particle_random_4");
    private final MoLangSlots slots = new MoLangSlots();
    // Variables whose hash has no registered slot
    private final Long2ObjectOpenHashMap<ObjectProperty> overflow = new Long2ObjectOpenHashMap<>();
    /**
     * Identity-keyed, so repeated calls with the same String object skip the global map.
     */
    private final Map<String, Long> hashes = new IdentityHashMap<>();

    private static Long rootHash(final String name) {
        final Long cached = ROOT_HASHES.get(name);
        // Example: "Foo" is hashed as "variable.foo"; the cache stores it under "Foo", so "Foo"
        // and "foo" are separate cache entries with one hash.
        return cached != null ? cached : cache(ROOT_HASHES, name, MolangVariables.hash("variable." + name.toLowerCase(Locale.ROOT)));
    }

    private static Long memberHash(final String name) {
        final Long cached = MEMBER_HASHES.get(name);
        return cached != null ? cached : cache(MEMBER_HASHES, name, MolangVariables.hash(name.toLowerCase(Locale.ROOT)));
    }

    private static Long cache(final Map<String, Long> hashes, final String name, final long hash) {
        // Once the map holds more than MAX_CACHED_NAMES it is cleared entirely; a cleared name is
        // simply hashed again on its next use.
        if (hashes.size() > MAX_CACHED_NAMES) {
            hashes.clear();
        }
        hashes.put(name, hash);
        return hash;
    }

    static long key(final String name) {
        return rootHash(name);
    }

    static Handle handle(final String name) {
        final long key = rootHash(name);
        return new Handle(key, SLOTS.index(key));
    }

    private Long hash(final String name) {
        Long hash = this.hashes.get(name);
        if (hash == null) {
            hash = rootHash(name);
            if (this.hashes.size() >= MAX_INSTANCE_NAMES) {
                this.hashes.clear();
            }
            this.hashes.put(name, hash);
        }
        return hash;
    }

    @Override
    public ObjectProperty getProperty(final String name) {
        return property(hash(name));
    }

    @Override
    public boolean set(final String name, final Value value) {
        return set(hash(name).longValue(), value);
    }

    public long memberKey(final String name) {
        return rootHash(name);
    }

    /**
     * Hashes without a registry slot are looked up in overflow. Both paths return UNSET_PROPERTY
     * rather than null, and a slot read builds a new property wrapper each time.
     */
    public ObjectProperty property(final long key) {
        final int slot = SLOTS.find(key);
        if (slot < 0) {
            return this.overflow.getOrDefault(key, UNSET_PROPERTY);
        }
        final Value value = this.slots.value(slot);
        return value == null ? UNSET_PROPERTY : ObjectProperty.property(value, false);
    }

    public boolean set(final long key, final Value value) {
        // When blocked() reports true the write is refused and false is returned; the same check
        // guards every setter here.
        if (blocked()) {
            return false;
        }
        put(key, value);
        return true;
    }

    public int memberSlot(final String name) {
        return SLOTS.index(rootHash(name));
    }

    /**
     * Every slot counts as present; an empty slot reads as UNSET through value.
     */
    public boolean has(final int slot) {
        return true;
    }

    public float number(final int slot) {
        return this.slots.number(slot);
    }

    public boolean test(final int slot) {
        return this.slots.test(slot);
    }

    public Value value(final int slot) {
        final Value value = this.slots.value(slot);
        return value == null ? UNSET : value;
    }

    public boolean set(final int slot, final Value value) {
        if (blocked()) {
            return false;
        }
        // Non-null values are deep-copied before storing; null empties the slot.
        this.slots.set(slot, value == null ? null : copy(value));
        return true;
    }

    public boolean set(final int slot, final float number) {
        if (blocked()) {
            return false;
        }
        this.slots.set(slot, number);
        return true;
    }

    boolean set(final Handle handle, final float number) {
        // Without a slot, the number is boxed into a NumberValue and stored by hash through put.
        return handle.slot() >= 0 ? set(handle.slot(), number) : set(handle.key(), NumberValue.of(number));
    }

    void setPath(final String name, final Value value) {
        // Example: "a.b.c" ensures a and a.b are Members and then sets c on a.b. The -1 limit
        // keeps empty segments, so a trailing dot sets a member with an empty name.
        final String[] parts = name.split("\\.", -1);
        MutableObjectBinding target = this;
        for (int index = 0; index < parts.length - 1; index++) {
            final ObjectProperty property = target.getProperty(parts[index]);
            if (property == null || !(property.value() instanceof MutableObjectBinding)) {
                target.set(parts[index], new Members());
            }
            // Re-read after set because set stores a deep copy, not the Members instance just
            // created; writing into that instance would be lost.
            target = (MutableObjectBinding) target.getProperty(parts[index]).value();
        }
        target.set(parts[parts.length - 1], value);
    }

    private void put(final long hash, final Value value) {
        // Asks the registry for an index; a negative result sends the value to overflow, where
        // null removes the entry.
        final int slot = SLOTS.index(hash);
        if (slot >= 0) {
            this.slots.set(slot, value == null ? null : copy(value));
        } else if (value == null) {
            this.overflow.remove(hash);
        } else {
            this.overflow.put(hash, ObjectProperty.property(copy(value), false));
        }
    }

    void setAllFrom(final BedrockMolangVariables source) {
        // Slot values are copied with copy, and overflow entries go back through put, which copies
        // them again. Overflow entries that the source lacks are kept.
        this.slots.putAll(source.slots, BedrockMolangVariables::copy);
        source.overflow.long2ObjectEntrySet().fastForEach(entry -> put(entry.getLongKey(), entry.getValue().value()));
    }

    void apply(final MolangVariables source) {
        for (final MolangVariables.Member entry : source.entries()) {
            // Each name is hashed as given, without the "variable." prefix and lower-casing that
            // rootHash adds.
            put(MolangVariables.hash(entry.name()), convert(entry.value()));
        }
    }

    /**
     * Scalars become NumberValue, and member groups become Members recursively. putIfAbsent keeps
     * the first entry when two member names hash to the same key.
     */
    private static Value convert(final MolangVariables.Value value) {
        return switch (value) {
            case MolangVariables.Scalar scalar -> NumberValue.of(scalar.value());
            case MolangVariables.Members members -> {
                final Members binding = new Members();
                for (final MolangVariables.Member entry : members.entries()) {
                    binding.properties.putIfAbsent(memberHash(entry.name()).longValue(), ObjectProperty.property(convert(entry.value()), false));
                }
                yield binding;
            }
        };
    }

    /**
     * Members are copied recursively, and any other object value with entries becomes a new
     * Members filled through set, which copies nested values. Numbers, empty objects such as
     * UNSET, and other values are returned as they are.
     */
    private static Value copy(final Value value) {
        if (value instanceof Members members) {
            final Members result = new Members();
            members.properties.long2ObjectEntrySet().fastForEach(entry -> result.properties.put(entry.getLongKey(), ObjectProperty.property(copy(entry.getValue().value()), false)));
            return result;
        }
        if (value instanceof final ObjectValue object && !object.entries().isEmpty()) {
            final Members result = new Members();
            object.entries().forEach((name, property) -> result.set(name, property.value()));
            return result;
        }
        return value;
    }

    /**
     * Every member read on an unset value yields UNSET_PROPERTY again, so chained access like
     * v.a.b on a missing variable stays unset. Its string form is "0.0".
     */
    private static final class Unset implements ObjectValue {
        public ObjectProperty getProperty(final String name) {
            return UNSET_PROPERTY;
        }

        @Override
        public java.util.Map<String, ObjectProperty> entries() {
            return java.util.Map.of();
        }

        @Override
        public String getAsString() {
            return "0.0";
        }
    }

    /**
     * Nested object keyed by the bare member-name hash, with the same unset default and
     * deep-copy-on-write rules as the outer binding.
     */
    private static final class Members extends MutableObjectBinding implements MoLangEngine.KeyedMembers {
        private final Long2ObjectOpenHashMap<ObjectProperty> properties = new Long2ObjectOpenHashMap<>();

        @Override
        public ObjectProperty getProperty(final String name) {
            return property(memberHash(name));
        }

        @Override
        public boolean set(final String name, final Value value) {
            return set(memberHash(name).longValue(), value);
        }

        public long memberKey(final String name) {
            return memberHash(name);
        }

        public ObjectProperty property(final long key) {
            return this.properties.getOrDefault(key, UNSET_PROPERTY);
        }

        public boolean set(final long key, final Value value) {
            if (blocked()) {
                return false;
            }
            if (value == null) {
                this.properties.remove(key);
            } else {
                this.properties.put(key, ObjectProperty.property(copy(value), false));
            }
            return true;
        }
    }

    record Handle(long key, int slot) {
    }

    /**
     * These are compile-time constants, so declaring them after the static handle initialisers
     * does not affect their value during class load.
     */
    private static final int MAX_INSTANCE_NAMES = 256;
    private static final int MAX_CACHED_NAMES = 8192;
}
