// Stand-in for the data library's Codec (decoding side, as the callers use it).
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> extends Decoder<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<String> parse(final DynamicOps<T> ops, final T input) {
            return ops.getStringValue(input);
        }
    };
    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<Integer> parse(final DynamicOps<T> ops, final T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(final DynamicOps<T> ops, final T input) {
            return ops.getBooleanValue(input);
        }
    };

    static Codec<Integer> intRange(final int min, final int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value) : DataResult.error(() -> "Value must be within range [" + min + ";" + max + "]: " + value));
    }

    /**
     * The from function is ignored because this stub only decodes; the library's xmap also uses it
     * to encode.
     */
    default <S> Codec<S> xmap(final Function<? super A, ? extends S> to, final Function<? super S, ? extends A> from) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<S> parse(final DynamicOps<T> ops, final T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    /**
     * Only decoding is checked here; the library's validate also checks values on encode.
     */
    default Codec<A> validate(final Function<A, DataResult<A>> check) {
        final Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> parse(final DynamicOps<T> ops, final T input) {
                return self.parse(ops, input).flatMap(check);
            }
        };
    }

    default MapCodec<A> fieldOf(final String name) {
        return new MapCodec<>(name, this);
    }
}
