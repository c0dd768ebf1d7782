package io.github.evmefen.veinminer.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * One vein group definition file: the block tag of the group, and optionally a
 * block cap ({@code max_blocks}), the required tool ({@code tool}) and whether
 * the group is on by default ({@code default}).
 *
 * <p>The codec only decodes; encoding always fails.
 */
public record GroupDef(TagKey<Block> blocks, @Nullable Integer maxBlocks, Tool tool, boolean defaultOn) {
    /** The tool a group requires: any pickaxe, or the block's correct tool. */
    public enum Tool { PICKAXE, CORRECT }

    /** Upper bound for {@code max_blocks}. */
    public static final int MAX_CAP = 1024;

    /**
     * Decode only: encoding always returns an error, so these definitions cannot be written back.
     */
    public static final Codec<GroupDef> CODEC = ExtraCodecs.JSON.flatXmap(
            GroupDef::parse, d -> DataResult.error(() -> "group files are read-only"));

    public static DataResult<GroupDef> parse(JsonElement json) {
        if (!(json instanceof JsonObject obj)) {
            return DataResult.error(() -> "a group file must be an object");
        }
        // Only a tag reference is accepted; a plain block id without '#' is rejected.
        if (!(obj.get("blocks") instanceof JsonPrimitive blocks)
                || !blocks.isString() || !blocks.getAsString().startsWith("#")) {
            return DataResult.error(() -> "\"blocks\" must be a block tag such as \"#c:ores/tin\"");
        }
        // Strips the leading '#'. A malformed id makes tryParse return null, which is reported
        // below.
        Identifier id = Identifier.tryParse(blocks.getAsString().substring(1));
        if (id == null) {
            return DataResult.error(() -> "\"blocks\" is not a valid tag id: " + blocks.getAsString());
        }
        Integer cap = null;
        JsonElement maxBlocks = obj.get("max_blocks");
        // An explicit null is treated like an absent key.
        if (maxBlocks != null && !maxBlocks.isJsonNull()) {
            // Comparing the double with the int rejects fractions. For example, 2.5 reads as int
            // 2, which differs, so it is an error.
            if (!(maxBlocks instanceof JsonPrimitive prim) || !prim.isNumber()
                    || prim.getAsDouble() != prim.getAsInt()
                    || prim.getAsInt() < 1 || prim.getAsInt() > MAX_CAP) {
                return DataResult.error(() -> "\"max_blocks\" must be a whole number from 1 to " + MAX_CAP);
            }
            // The cap is guaranteed to be from 1 to MAX_CAP here.
            cap = maxBlocks.getAsInt();
        }

        Tool tool = Tool.PICKAXE;
        JsonElement rawTool = obj.get("tool");
        if (rawTool != null && !rawTool.isJsonNull()) {
            if (!(rawTool instanceof JsonPrimitive prim) || !prim.isString()
                    || (!prim.getAsString().equals("pickaxe") && !prim.getAsString().equals("correct"))) {
                return DataResult.error(() -> "\"tool\" must be \"pickaxe\" or \"correct\"");
            }
            tool = prim.getAsString().equals("correct") ? Tool.CORRECT : Tool.PICKAXE;
        }

        // On when "default" is absent or null.
        boolean on = true;
        JsonElement rawOn = obj.get("default");
        if (rawOn != null && !rawOn.isJsonNull()) {
            if (!(rawOn instanceof JsonPrimitive prim) || !prim.isBoolean()) {
                return DataResult.error(() -> "\"default\" must be true or false");
            }
            on = prim.getAsBoolean();
        }
        // The id is resolved as a block tag only; whether the tag exists is not checked here.
        return DataResult.success(new GroupDef(TagKey.create(Registries.BLOCK, id), cap, tool, on));
    }
}
