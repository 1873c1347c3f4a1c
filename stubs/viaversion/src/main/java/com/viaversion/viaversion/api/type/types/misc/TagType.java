// Working replacement of the packet library's network NBT type: a type id byte then the payload, no root name; an end tag is null.
package com.viaversion.viaversion.api.type.types.misc;

import com.viaversion.nbt.io.NBTIO;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.type.Type;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class TagType<T extends Tag> extends Type<T> {

    public static final int MAX_NBT_BYTES = 2097152;
    public static final int MAX_NESTING_LEVEL = 512;
    private final Class<T> tagClass;

    public TagType(final Class<T> tagClass) {
        super(tagClass.getSimpleName(), tagClass);
        this.tagClass = tagClass;
    }

    @Override
    public T read(final ByteBuf buffer) {
        try {
            return NBTIO.readTag(new ByteBufInputStream(buffer), TagLimiter.create(MAX_NBT_BYTES, MAX_NESTING_LEVEL), false, this.tagClass);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void write(final ByteBuf buffer, final T tag) {
        if (tag == null) {
            buffer.writeByte(0);
            return;
        }
        try {
            NBTIO.writeTag(new ByteBufOutputStream(buffer), tag, null);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
