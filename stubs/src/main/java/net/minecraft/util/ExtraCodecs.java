// Stand-in for Minecraft's ExtraCodecs: the codec that passes raw JSON through, converted from or
// to any data format.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class ExtraCodecs {
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, JsonElement input) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<JsonElement> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ops.convertTo(JsonOps.INSTANCE, input));
        }
    };

    private ExtraCodecs() {
    }
}
