// Working replacement of the text library's converter Result: a serialized value or the error that stopped it.
package com.viaversion.viaversion.libs.mcstructs.converter;

public final class Result<T> {

    private final T value;
    private final String error;

    private Result(final T value, final String error) {
        this.value = value;
        this.error = error;
    }

    public static <T> Result<T> success(final T value) {
        return new Result<>(value, null);
    }

    public static <T> Result<T> error(final String error) {
        return new Result<>(null, error);
    }

    public boolean isError() {
        return this.error != null;
    }

    /** The value; throws with the error when there is none. */
    public T get() {
        if (this.error != null) {
            throw new IllegalStateException(this.error);
        }
        return this.value;
    }
}
