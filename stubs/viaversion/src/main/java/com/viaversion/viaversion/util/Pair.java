// Working replacement of the packet library's Pair: two values.
package com.viaversion.viaversion.util;

import java.util.Objects;

public class Pair<X, Y> {

    private final X key;
    private final Y value;

    public Pair(final X key, final Y value) {
        this.key = key;
        this.value = value;
    }

    public X key() {
        return this.key;
    }

    public Y value() {
        return this.value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Pair<?, ?> other && Objects.equals(this.key, other.key) && Objects.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.value);
    }

    @Override
    public String toString() {
        return "Pair{" + this.key + ", " + this.value + "}";
    }
}
