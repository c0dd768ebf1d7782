// Stand-in for Minecraft's SavedDataStorage, the saved-data storage: <world>/data/<namespace>/<path>.dat files, read on
// first use and written, when changed, on save.
package net.minecraft.world.level.storage;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.DataResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

public class SavedDataStorage implements AutoCloseable {
    private final Path dir;
    private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();

    /** The storage of the data folder dir (the fixer and registries are not used: nothing here is upgraded). */
    public SavedDataStorage(Path dir, DataFixer fixer, HolderLookup.Provider registries) {
        this.dir = dir;
    }

    private Path file(Identifier id) {
        return dir.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        SavedData known = cache.get(type.id());
        if (known != null) return (T) known;
        Path f = file(type.id());
        if (!Files.exists(f)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(f);
            Tag data = root.get("data");
            DataResult<T> read = type.codec().parse(NbtOps.INSTANCE, data == null ? new CompoundTag() : data);
            T value = read.result().orElseGet(type.constructor());
            remember(type, value);
            return value;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            remember(type, value);
            value.setDirty();
        }
        return value;
    }

    private void remember(SavedDataType<?> type, SavedData value) {
        cache.put(type.id(), value);
        types.put(type.id(), type);
    }

    /**
     * Writes each dirty file at once on the calling thread; Minecraft schedules the writes and
     * then waits for them to finish.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveAndJoin() {
        for (Map.Entry<Identifier, SavedData> e : cache.entrySet()) {
            SavedData value = e.getValue();
            if (!value.isDirty()) continue;
            SavedDataType type = types.get(e.getKey());
            Tag data = (Tag) type.codec().encodeStart(NbtOps.INSTANCE, value).result().orElse(new CompoundTag());
            CompoundTag root = new CompoundTag();
            // Only the data entry is written; Minecraft's files also carry a data version in the
            // root, which this stub neither writes nor reads.
            root.put("data", data);
            try {
                Path f = file(e.getKey());
                Files.createDirectories(f.getParent());
                NbtIo.writeCompressed(root, f);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            value.setDirty(false);
        }
    }

    @Override
    public void close() {
        saveAndJoin();
    }
}
