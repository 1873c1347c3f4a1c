// Stand-in for the game's class net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    private ListTag(final List<Tag> list) {
        this.list = list;
    }

    @Override
    public Tag get(final int index) {
        return this.list.get(index);
    }

    @Override
    public Tag set(final int index, final Tag tag) {
        return this.list.set(index, tag);
    }

    @Override
    public void add(final int index, final Tag tag) {
        this.list.add(index, tag);
    }

    @Override
    public Tag remove(final int index) {
        return this.list.remove(index);
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        // Writes the first element's type even when the elements differ in type, unlike the game,
        // which writes a mixed list with the compound type and wraps its elements in compounds.
        final byte type = this.list.isEmpty() ? TAG_END : this.list.getFirst().getId();
        output.writeByte(type);
        output.writeInt(this.list.size());
        for (final Tag tag : this.list) tag.write(output);
    }

    @Override
    public int sizeInBytes() {
        int size = 37 + 4 * this.list.size();
        for (final Tag tag : this.list) size += tag.sizeInBytes();
        return size;
    }

    @Override
    public ListTag copy() {
        final List<Tag> copy = new ArrayList<>(this.list.size());
        for (final Tag tag : this.list) copy.add(tag.copy());
        return new ListTag(copy);
    }
}
