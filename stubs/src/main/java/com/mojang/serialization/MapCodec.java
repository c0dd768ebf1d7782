// Stand-in for Mojang's datafixerupper MapCodec: one named, optional field of a map-shaped
// value, as made by Codec.optionalFieldOf.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final A defaultValue;

    MapCodec(String name, Codec<A> codec, A defaultValue) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
    }

    /** This field of a record, read from the record with {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /** Reads the field from {@code map}: the default when absent, an error when unreadable. */
    public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) {
        T value = map.get(name);
        if (value == null) {
            return DataResult.success(defaultValue);
        }
        return codec.parse(ops, value).prefixError(name + ": ");
    }

    /** Puts the field into {@code map} unless it holds the default; the result is the map or the error. */
    public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> map) {
        if (Objects.equals(value, defaultValue)) {
            return DataResult.success(map);
        }
        return codec.encodeStart(ops, value).prefixError(name + ": ").map(encoded -> {
            map.put(name, encoded);
            return map;
        });
    }
}
