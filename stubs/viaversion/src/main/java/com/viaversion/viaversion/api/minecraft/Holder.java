// Working replacement of the packet library's Holder: a registry id or a value written in place.
package com.viaversion.viaversion.api.minecraft;

public interface Holder<T> {

    static <T> Holder<T> of(final int id) {
        return new IdHolder<>(id);
    }

    static <T> Holder<T> of(final T value) {
        return new DirectHolder<>(value);
    }

    boolean isDirect();

    boolean hasId();

    /** The registry id, or -1 for a direct value. */
    int id();

    /** The direct value; throws for an id. */
    T value();

    record IdHolder<T>(int id) implements Holder<T> {
        public IdHolder {
            if (id < 0) {
                throw new IllegalArgumentException("id cannot be negative");
            }
        }

        @Override
        public boolean isDirect() {
            return false;
        }

        @Override
        public boolean hasId() {
            return true;
        }

        @Override
        public T value() {
            throw new IllegalArgumentException("Holder is not direct");
        }
    }

    record DirectHolder<T>(T value) implements Holder<T> {
        @Override
        public boolean isDirect() {
            return true;
        }

        @Override
        public boolean hasId() {
            return false;
        }

        @Override
        public int id() {
            return -1;
        }
    }
}
