// Stand-in for the game's class net.minecraft.core.NonNullList.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(final List<E> list, final E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    public static <E> NonNullList<E> withSize(final int size, final E defaultValue) {
        // The list here is a growable ArrayList, so add and remove work; the game's withSize list
        // is fixed-size and throws UnsupportedOperationException.
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, Objects.requireNonNull(defaultValue))), defaultValue);
    }

    @Override
    public E get(final int index) {
        return this.list.get(index);
    }

    @Override
    public E set(final int index, final E value) {
        return this.list.set(index, Objects.requireNonNull(value));
    }

    @Override
    public void add(final int index, final E value) {
        this.list.add(index, Objects.requireNonNull(value));
    }

    @Override
    public E remove(final int index) {
        return this.list.remove(index);
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public void clear() {
        if (this.defaultValue == null) this.list.clear();
        else Collections.fill(this.list, this.defaultValue);
    }
}
