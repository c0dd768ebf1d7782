// Stand-in for Minecraft's CommandStorage: the named NBT compounds of /data storage, saved with
// the world as one compound keyed by storage id.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public class CommandStorage {
    private final Map<Identifier, CompoundTag> storages = new LinkedHashMap<>();

    /** A copy-free view: an unknown storage reads as a new empty compound. */
    public CompoundTag get(Identifier id) {
        CompoundTag t = storages.get(id);
        return t == null ? new CompoundTag() : t;
    }

    public void set(Identifier id, CompoundTag tag) {
        if (tag.isEmpty()) storages.remove(id);
        else storages.put(id, tag);
    }

    public Set<Identifier> keys() {
        return storages.keySet();
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        storages.forEach((id, tag) -> out.put(id.toString(), tag.copy()));
        return out;
    }

    public void load(CompoundTag saved) {
        for (String key : saved.keySet()) {
            Identifier id = Identifier.tryParse(key);
            if (id != null && saved.get(key) instanceof CompoundTag tag) set(id, tag);
        }
    }
}
