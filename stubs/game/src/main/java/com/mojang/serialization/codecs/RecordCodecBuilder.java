// Stand-in for the data library's RecordCodecBuilder: decodes objects field by field.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(final MapCodec<F> field, final Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    public static <O> Codec<O> create(final Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public static final class Instance<O> {
        /**
         * Groups of three only; the library's group has overloads for one to sixteen fields.
         */
        public <F1, F2, F3> P3<O, F1, F2, F3> group(final RecordCodecBuilder<O, F1> first, final RecordCodecBuilder<O, F2> second, final RecordCodecBuilder<O, F3> third) {
            return new P3<>(first, second, third);
        }
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 first, T2 second, T3 third);
    }

    public record P3<O, F1, F2, F3>(RecordCodecBuilder<O, F1> first, RecordCodecBuilder<O, F2> second, RecordCodecBuilder<O, F3> third) {
        public Codec<O> apply(final Instance<O> instance, final Function3<F1, F2, F3, O> constructor) {
            return new Codec<>() {
                @Override
                public <T> DataResult<O> parse(final DynamicOps<T> ops, final T input) {
                    // Stops at the first failing field; the library decodes all fields and joins
                    // their errors.
                    return P3.this.first.field.decode(ops, input).flatMap(a -> P3.this.second.field.decode(ops, input).flatMap(b -> P3.this.third.field.decode(ops, input).map(c -> constructor.apply(a, b, c))));
                }
            };
        }
    }
}
