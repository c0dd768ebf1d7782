// Stand-in for Minecraft's NbtIo: reads and writes a CompoundTag as a gzipped binary NBT file,
// as the game's .dat files are: a type id, a name and a big-endian payload per tag.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final byte END = 0;
    private static final byte BYTE = 1;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 8;
    private static final byte LIST = 9;
    private static final byte COMPOUND = 10;

    private NbtIo() {
    }

    /** Writes {@code tag} to {@code file} as a nameless root compound, creating the folders it needs. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            write(tag, out);
        }
    }

    /**
     * Takes no NbtAccounter, so neither size nor nesting depth is limited while reading, unlike
     * the game's readCompressed.
     */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            if (in.readByte() != COMPOUND) {
                throw new IOException("The root tag of " + file + " is not a compound");
            }
            in.readUTF();
            return (CompoundTag) read(COMPOUND, in);
        }
    }

    private static byte id(Tag tag) {
        return switch (tag) {
            case EndTag t -> END;
            case ByteTag t -> BYTE;
            case IntTag t -> INT;
            case LongTag t -> LONG;
            case DoubleTag t -> DOUBLE;
            case StringTag t -> STRING;
            case ListTag t -> LIST;
            case CompoundTag t -> COMPOUND;
        };
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case EndTag t -> throw new IOException("An end tag cannot be written as a value");
            case ByteTag t -> out.writeByte(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case ListTag t -> {
                out.writeByte(t.isEmpty() ? END : id(t.get(0)));
                out.writeInt(t.size());
                for (Tag element : t.elements()) {
                    write(element, out);
                }
            }
            case CompoundTag t -> {
                for (Map.Entry<String, Tag> e : t.entries().entrySet()) {
                    out.writeByte(id(e.getValue()));
                    out.writeUTF(e.getKey());
                    write(e.getValue(), out);
                }
                out.writeByte(END);
            }
        }
    }

    private static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case BYTE:
                return new ByteTag(in.readByte());
            case INT:
                return new IntTag(in.readInt());
            case LONG:
                return new LongTag(in.readLong());
            case DOUBLE:
                return new DoubleTag(in.readDouble());
            case STRING:
                return new StringTag(in.readUTF());
            case LIST: {
                byte type = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(read(type, in));
                }
                return list;
            }
            case COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte type = in.readByte(); type != END; type = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, read(type, in));
                }
                return compound;
            }
            // Short, float and the byte, int and long array tags have no case here, so a file
            // holding any of them fails, whereas the game's NbtIo reads every tag type.
            default:
                throw new IOException("Unsupported NBT tag type " + id);
        }
    }
}
