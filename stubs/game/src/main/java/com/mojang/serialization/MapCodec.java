// Stand-in for the data library's field codec: one named field of an object.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    MapCodec(final String name, final Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    /**
     * This decode takes the whole object and reads the named field itself, whereas DFU's MapCodec
     * decode takes a MapLike.
     */
    public <T> DataResult<A> decode(final DynamicOps<T> ops, final T input) {
        return ops.get(input, this.name).flatMap(value -> this.codec.parse(ops, value));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(final Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }
}
