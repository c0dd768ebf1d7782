// Stand-in for Mojang's datafixerupper DataResult: a value, or an error message saying why
// there is none.
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Objects.requireNonNull(value), null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public Optional<R> result() {
        return Optional.ofNullable(value);
    }

    public boolean isError() {
        return error != null;
    }

    /** The error's message; empty on success. */
    public Optional<String> errorMessage() {
        return isError() ? Optional.of(error.get()) : Optional.empty();
    }

    public R getOrThrow() {
        if (isError()) {
            throw new IllegalStateException(error.get());
        }
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return isError() ? error(error) : success(function.apply(value));
    }

    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
        return isError() ? error(error) : function.apply(value);
    }

    /** This error with {@code prefix} put before its message; a success stays as it is. */
    DataResult<R> prefixError(String prefix) {
        return isError() ? error(() -> prefix + error.get()) : this;
    }

    @Override
    public String toString() {
        return isError() ? "DataResult.Error[" + error.get() + "]" : "DataResult.Success[" + value + "]";
    }
}
