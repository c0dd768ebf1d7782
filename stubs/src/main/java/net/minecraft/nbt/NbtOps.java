// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags, so codecs can read and write
// saved data. Booleans are bytes 0 and 1; the empty value is the end tag.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag t ? DataResult.success(t.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.doubleValue() != 0);
    }

    /** Byte, int, long and double keep their type; other numbers take the narrowest tag that holds them. */
    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> new ByteTag(b);
            // Shorts become int tags and floats become double tags, since this set has no short or
            // float tag; the game's NbtOps gives short and float tags for them.
            case Short s -> new IntTag(s);
            case Integer i -> new IntTag(i);
            case Long l -> new LongTag(l);
            case Float f -> new DoubleTag(f);
            case Double d -> new DoubleTag(d);
            default -> {
                long whole = value.longValue();
                if (value.doubleValue() != whole) {
                    yield new DoubleTag(value.doubleValue());
                }
                yield whole == (int) whole ? new IntTag((int) whole) : new LongTag(whole);
            }
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) {
            case ByteTag t -> DataResult.success(t.value());
            case IntTag t -> DataResult.success(t.value());
            case LongTag t -> DataResult.success(t.value());
            case DoubleTag t -> DataResult.success(t.value());
            default -> DataResult.error(() -> "Not a number: " + input);
        };
    }

    @Override
    public Tag createList(List<Tag> elements) {
        ListTag list = new ListTag();
        for (Tag element : elements) {
            if (!list.add(element)) {
                throw new IllegalArgumentException("Mixed tag types in one list: " + elements);
            }
        }
        return list;
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        return input instanceof ListTag l ? DataResult.success(List.copyOf(l.elements()))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(new LinkedHashMap<>(c.entries()))
                : DataResult.error(() -> "Not a map: " + input);
    }
}
