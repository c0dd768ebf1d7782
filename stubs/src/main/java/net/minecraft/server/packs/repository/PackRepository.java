// Stand-in for Minecraft's PackRepository: the available data packs and the selected ones, in
// load order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    public void add(Pack pack, boolean enabled) {
        available.put(pack.getId(), pack);
        if (enabled && !selected.contains(pack.getId())) selected.add(pack.getId());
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

    public boolean setEnabled(String id, boolean on) {
        if (!available.containsKey(id)) return false;
        if (on == selected.contains(id)) return false;
        if (on) selected.add(id);
        else selected.remove(id);
        return true;
    }
}
