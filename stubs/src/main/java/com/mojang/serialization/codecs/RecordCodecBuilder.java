// Stand-in for Mojang's datafixerupper RecordCodecBuilder: a codec for a record-like class,
// written as its fields (each a MapCodec with a getter) and a constructor taking them in order.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of an {@code O}: where it is stored and how it is read from the object. */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    /** {@code builder} receives an Instance and returns {@code instance.group(fields...).apply(instance, constructor)}. */
    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> Group1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new Group1<>(f1);
        }

        /**
         * Only groups of one or two fields exist here; DataFixerUpper's Instance.group takes up to
         * sixteen.
         */
        public <F1, F2> Group2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Group2<>(f1, f2);
        }
    }

    public static final class Group1<O, F1> {
        private final RecordCodecBuilder<O, F1> f1;

        private Group1(RecordCodecBuilder<O, F1> f1) {
            this.f1 = f1;
        }

        @SuppressWarnings("unchecked")
        public Codec<O> apply(Instance<O> instance, Function<F1, O> constructor) {
            return record(List.of(f1), values -> constructor.apply((F1) values.get(0)));
        }
    }

    public static final class Group2<O, F1, F2> {
        private final RecordCodecBuilder<O, F1> f1;
        private final RecordCodecBuilder<O, F2> f2;

        private Group2(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            this.f1 = f1;
            this.f2 = f2;
        }

        @SuppressWarnings("unchecked")
        public Codec<O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return record(List.of(f1, f2), values -> constructor.apply((F1) values.get(0), (F2) values.get(1)));
        }
    }

    private <T> DataResult<Map<String, T>> encodeInto(DynamicOps<T> ops, O object, Map<String, T> map) {
        return field.encode(getter.apply(object), ops, map);
    }

    /** Encodes an O as a map of its fields; decodes by reading every field, then calling {@code make}. */
    private static <O> Codec<O> record(List<RecordCodecBuilder<O, ?>> fields, Function<List<Object>, O> make) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O input) {
                Map<String, T> map = new LinkedHashMap<>();
                for (RecordCodecBuilder<O, ?> f : fields) {
                    DataResult<Map<String, T>> encoded = f.encodeInto(ops, input, map);
                    if (encoded.isError()) {
                        return DataResult.error(() -> encoded.errorMessage().orElseThrow());
                    }
                }
                return DataResult.success(ops.createMap(map));
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                DataResult<Map<String, T>> map = ops.getMap(input);
                if (map.isError()) {
                    return DataResult.error(() -> map.errorMessage().orElseThrow());
                }
                List<Object> values = new ArrayList<>();
                for (RecordCodecBuilder<O, ?> f : fields) {
                    DataResult<?> value = f.field.decode(ops, map.getOrThrow());
                    if (value.isError()) {
                        // Stops at the first unreadable field; DataFixerUpper's record codecs
                        // decode every field and join the error messages.
                        return DataResult.error(() -> value.errorMessage().orElseThrow());
                    }
                    values.add(value.getOrThrow());
                }
                return DataResult.success(make.apply(values));
            }
        };
    }
}
