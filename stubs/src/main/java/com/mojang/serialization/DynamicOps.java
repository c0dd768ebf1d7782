// Stand-in for Mojang's datafixerupper DynamicOps: how a codec builds and reads one data
// format (JSON, NBT): strings, booleans, numbers, lists, maps with string keys, and nothing.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    /** The value that stands for nothing. */
    T empty();

    T createString(String value);

    DataResult<String> getStringValue(T input);

    T createBoolean(boolean value);

    DataResult<Boolean> getBooleanValue(T input);

    T createNumeric(Number value);

    DataResult<Number> getNumberValue(T input);

    T createList(List<T> elements);

    DataResult<List<T>> getList(T input);

    T createMap(Map<String, T> entries);

    DataResult<Map<String, T>> getMap(T input);

    /**
     * Rebuilds {@code input} in the format of {@code out}. What this side cannot read becomes
     * out's empty value, and a map entry holding nothing is left out.
     */
    default <R> R convertTo(DynamicOps<R> out, T input) {
        if (getMap(input).result().orElse(null) instanceof Map<String, T> map) {
            Map<String, R> converted = new LinkedHashMap<>();
            map.forEach((key, value) -> {
                R copy = convertTo(out, value);
                if (!copy.equals(out.empty())) {
                    converted.put(key, copy);
                }
            });
            return out.createMap(converted);
        }
        if (getList(input).result().orElse(null) instanceof List<T> list) {
            List<R> converted = new ArrayList<>();
            list.forEach(value -> converted.add(convertTo(out, value)));
            return out.createList(converted);
        }
        if (getStringValue(input).result().orElse(null) instanceof String text) {
            return out.createString(text);
        }
        // Numbers before booleans: NBT keeps booleans as numbers, JSON keeps them apart.
        if (getNumberValue(input).result().orElse(null) instanceof Number number) {
            return out.createNumeric(number);
        }
        if (getBooleanValue(input).result().orElse(null) instanceof Boolean bool) {
            return out.createBoolean(bool);
        }
        return out.empty();
    }
}
