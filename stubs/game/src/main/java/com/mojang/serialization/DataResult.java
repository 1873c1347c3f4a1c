// Stand-in for the data library's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public final class DataResult<R> {
    private final @Nullable R value;
    private final @Nullable String error;

    private DataResult(final @Nullable R value, final @Nullable String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(final R value) {
        return new DataResult<>(value, null);
    }

    /**
     * The message is read from the supplier at once and no partial result is kept, unlike the
     * library's error, which keeps both.
     */
    public static <R> DataResult<R> error(final Supplier<String> message) {
        return new DataResult<>(null, message.get());
    }

    public Optional<R> result() {
        return this.error == null ? Optional.ofNullable(this.value) : Optional.empty();
    }

    public Optional<String> error() {
        return Optional.ofNullable(this.error);
    }

    public <T> DataResult<T> map(final Function<? super R, ? extends T> function) {
        return this.error == null ? success(function.apply(this.value)) : new DataResult<>(null, this.error);
    }

    public <T> DataResult<T> flatMap(final Function<? super R, DataResult<T>> function) {
        return this.error == null ? function.apply(this.value) : new DataResult<>(null, this.error);
    }

    public R getOrThrow() {
        if (this.error != null) throw new IllegalStateException(this.error);
        return this.value;
    }
}
