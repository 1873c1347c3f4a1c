// Working replacement of the packet library's Type: reads and writes one value's wire form on a ByteBuf.
package com.viaversion.viaversion.api.type;

import io.netty.buffer.ByteBuf;

public abstract class Type<T> {

    private final String typeName;
    private final Class<? super T> outputClass;

    protected Type(final Class<? super T> outputClass) {
        this(outputClass.getSimpleName(), outputClass);
    }

    protected Type(final String typeName, final Class<? super T> outputClass) {
        this.typeName = typeName;
        this.outputClass = outputClass;
    }

    public Class<? super T> getOutputClass() {
        return this.outputClass;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public abstract T read(ByteBuf buffer);

    public abstract void write(ByteBuf buffer, T value);

    @Override
    public String toString() {
        return this.typeName;
    }
}
