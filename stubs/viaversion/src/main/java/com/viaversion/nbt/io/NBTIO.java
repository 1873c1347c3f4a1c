// Working replacement of the NBT library's NBTIO: binary reading and writing of a root tag, named or nameless.
package com.viaversion.nbt.io;

import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.Tag;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NBTIO {

    private NBTIO() {
    }

    /** Reads a root tag: its type id, then its name when {@code named}, then its payload; a root end tag reads as null. */
    public static <T extends Tag> T readTag(final DataInput in, final TagLimiter limiter, final boolean named, final Class<T> expected) throws IOException {
        final int id = in.readUnsignedByte();
        if (id == 0) {
            return null;
        }
        if (named) {
            in.readUTF();
        }
        final Tag tag = Tag.read(id, in, limiter, 0);
        if (!expected.isInstance(tag)) {
            throw new IOException("Expected " + expected.getSimpleName() + " but got " + tag.getClass().getSimpleName());
        }
        return expected.cast(tag);
    }

    /** Writes a root tag: its type id, then the given name unless null, then its payload. */
    public static void writeTag(final DataOutput out, final Tag tag, final String name) throws IOException {
        out.writeByte(tag.getTagId());
        if (name != null) {
            out.writeUTF(name);
        }
        tag.write(out);
    }
}
