// Stand-in for Minecraft's PackRepository: the available data packs and the selected ones, in
// load order, and the ids the world disabled (a pack found again stays off).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();
    private final Set<String> disabled = new LinkedHashSet<>();

    /** A newly found pack is selected unless the world disabled it. */
    public void add(Pack pack) {
        if (available.putIfAbsent(pack.getId(), pack) == null && !disabled.contains(pack.getId())) selected.add(pack.getId());
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public Collection<Pack> getSelectedPacks() {
        List<Pack> out = new ArrayList<>();
        for (String id : selected) out.add(available.get(id));
        return out;
    }

    public Set<String> getDisabledIds() {
        return disabled;
    }

    public boolean setEnabled(String id, boolean on) {
        if (!available.containsKey(id)) return false;
        if (on == selected.contains(id)) return false;
        if (on) {
            selected.add(id);
            disabled.remove(id);
        } else {
            selected.remove(id);
            disabled.add(id);
        }
        return true;
    }
}
