/*
 * Stores Molang values in slots addressed by an integer index and split into lazily allocated
 * pages of 16. Each page pairs a Value array with a float array. A number goes into the float
 * array, and its Value entry is set to a shared marker, so plain numbers need no value object
 * until value() boxes them. Page 0 is also cached in two fields for a fast path. Registry hands
 * out dense slot numbers for keys, up to a limit.
 */
package net.draberia.viabedrock.api.util;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public final class MoLangSlots {

    private static final int PAGE_BITS = 4;
    private static final int PAGE_SIZE = 1 << PAGE_BITS;
    private static final int PAGE_MASK = PAGE_SIZE - 1;
    private static final float[][] NO_NUMBERS = new float[0][];
    private static final Value[][] NO_VALUES = new Value[0][];
    // Marker for slots whose value is kept in the numbers array
    private static final Value NUMBER = (ObjectValue) s -> null;
    private float[][] numbers = NO_NUMBERS;
    private Value[][] values = NO_VALUES;
    /**
     * These refer to the same arrays as page 0 once that page exists, and are null before then.
     */
    private float[] firstNumbers;
    private Value[] firstValues;

    private Value member(final int slot) {
        if (slot < PAGE_SIZE) {
            final Value[] first = this.firstValues;
            return first == null ? null : first[slot];
        }
        final int page = slot >>> PAGE_BITS;
        final Value[][] values = this.values;
        if (page >= values.length) return null;
        final Value[] members = values[page];
        return members == null ? null : members[slot & PAGE_MASK];
    }

    public boolean has(final int slot) {
        return this.member(slot) != null;
    }

    public float number(final int slot) {
        final Value member = this.member(slot);
        if (member == NUMBER) return this.storedNumber(slot);
        // Empty slots read as 0.
        return member == null ? 0F : member.getAsNumber();
    }

    public boolean test(final int slot) {
        final Value member = this.member(slot);
        if (member == NUMBER) return this.storedNumber(slot) != 0F;
        return member != null && member.getAsBoolean();
    }

    public Value value(final int slot) {
        final Value member = this.member(slot);
        return member == NUMBER ? NumberValue.of(this.storedNumber(slot)) : member;
    }

    private float storedNumber(final int slot) {
        return slot < PAGE_SIZE ? this.firstNumbers[slot] : this.numbers[slot >>> PAGE_BITS][slot & PAGE_MASK];
    }

    public void set(final int slot, final float number) {
        if (slot < PAGE_SIZE) {
            Value[] members = this.firstValues;
            if (members == null) {
                this.page(slot);
                members = this.firstValues;
            }
            this.firstNumbers[slot] = number;
            // Marks the slot as numeric, replacing any object stored there.
            if (members[slot] != NUMBER) members[slot] = NUMBER;
        } else {
            final int page = this.page(slot);
            this.numbers[page][slot & PAGE_MASK] = number;
            final Value[] members = this.values[page];
            if (members[slot & PAGE_MASK] != NUMBER) members[slot & PAGE_MASK] = NUMBER;
        }
    }

    /**
     * A NumberValue is unwrapped into the float store. Null clears the slot only when a page
     * already holds it, so clearing never allocates. An object written over a number leaves the
     * old float unused.
     */
    public void set(final int slot, final Value value) {
        if (value instanceof final NumberValue number) {
            this.set(slot, number.value());
        } else if (value != null) {
            final int page = this.page(slot);
            this.values[page][slot & PAGE_MASK] = value;
        } else if (this.has(slot)) {
            this.values[slot >>> PAGE_BITS][slot & PAGE_MASK] = null;
        }
    }

    /**
     * Numbers are copied directly, and every other value goes through copy. Page 0 is included
     * because values[0] is the same array as firstValues.
     */
    public void putAll(final MoLangSlots source, final UnaryOperator<Value> copy) {
        for (int page = 0; page < source.values.length; page++) {
            final Value[] members = source.values[page];
            if (members == null) continue;
            for (int index = 0; index < PAGE_SIZE; index++) {
                final Value member = members[index];
                final int slot = (page << PAGE_BITS) | index;
                if (member == NUMBER) {
                    this.set(slot, source.numbers[page][index]);
                } else if (member != null) {
                    this.set(slot, copy.apply(member));
                }
            }
        }
    }

    private int page(final int slot) {
        final int page = slot >>> PAGE_BITS;
        if (page >= this.values.length) {
            // Grows to at least the needed page and to at least double the length. From empty,
            // slot 40 gives page 2 and length 3; slot 50 then gives page 3 and length max(4, 6) =
            // 6.
            final int length = Math.max(page + 1, this.values.length * 2);
            this.values = Arrays.copyOf(this.values, length);
            this.numbers = Arrays.copyOf(this.numbers, length);
        }
        if (this.values[page] == null) {
            this.values[page] = new Value[PAGE_SIZE];
            this.numbers[page] = new float[PAGE_SIZE];
            if (page == 0) {
                this.firstValues = this.values[0];
                this.firstNumbers = this.numbers[0];
            }
        }
        return page;
    }

    /**
     * Gives each distinct key the next slot number, starting at 0, until limit keys are known.
     */
    public static final class Registry<K> {

        private final Map<K, Integer> indices = new ConcurrentHashMap<>();
        private final int limit;

        public Registry(final int limit) {
            this.limit = limit;
        }

        public int index(final K key) {
            final Integer known = this.indices.get(key);
            if (known != null) return known;
            // Checks again under the lock so that two threads racing on one key get the same
            // index. Writes happen only here, which keeps indices dense. Returns -1 once limit
            // keys are registered.
            synchronized (this) {
                final Integer existing = this.indices.get(key);
                if (existing != null) return existing;
                final int index = this.indices.size();
                if (index >= this.limit) return -1;
                this.indices.put(key, index);
                return index;
            }
        }

        /**
         * Looks up a key without registering it, returning -1 when it is unknown.
         */
        public int find(final K key) {
            final Integer known = this.indices.get(key);
            return known == null ? -1 : known;
        }

    }

}
