// Stand-in for Mojang's datafixerupper Codec: turns a value into a data format through
// DynamicOps (encodeStart) and back (parse), reporting failures as DataResult errors.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A list of these values; the first element that fails fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> out = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded.isError()) {
                        return encoded;
                    }
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                DataResult<List<T>> list = ops.getList(input);
                if (list.isError()) {
                    return DataResult.error(() -> list.errorMessage().orElseThrow());
                }
                List<A> out = new ArrayList<>();
                for (T value : list.getOrThrow()) {
                    DataResult<A> parsed = element.parse(ops, value).prefixError("element " + out.size() + ": ");
                    if (parsed.isError()) {
                        return DataResult.error(() -> parsed.errorMessage().orElseThrow());
                    }
                    out.add(parsed.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }
        };
    }

    /** A field of a map: {@code defaultValue} when absent, and left out when it holds the default. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, defaultValue);
    }

    /** The same data read as another type; an exception thrown by a mapping is an error. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        // DataFixerUpper's xmap lets such an exception reach the caller instead of returning an
        // error.
        return flatXmap(a -> attempt(to, a), s -> attempt(from, s));
    }

    /** The same data read as another type, where either direction may fail. */
    default <S> Codec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        Codec<A> inner = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).flatMap(a -> inner.encodeStart(ops, a));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return inner.parse(ops, input).flatMap(to);
            }
        };
    }

    private static <X, Y> DataResult<Y> attempt(Function<? super X, ? extends Y> mapping, X value) {
        try {
            return DataResult.success(mapping.apply(value));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "cannot convert " + value + ": " + e.getMessage());
        }
    }
}
