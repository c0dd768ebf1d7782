// Stand-in for Minecraft's MultiPackResourceManager: one pack type over a list of packs.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Every pack is read in full, unlike Minecraft's manager, which applies the filter sections of
 * each pack.mcmeta to hide files from earlier packs.
 */
public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (PackResources p : packs) {
            var s = p.getResource(type, id);
            if (s != null) out.add(new Resource(p.packId(), s));
        }
        return out;
    }

    @Override
    public Map<Identifier, Resource> listResources(String dir) {
        Map<Identifier, Resource> out = new TreeMap<>();
        for (PackResources p : packs) {
            for (Map.Entry<Identifier, net.minecraft.server.packs.resources.IoSupplier<InputStream>> e : p.listResources(type, dir).entrySet()) {
                out.put(e.getKey(), new Resource(p.packId(), e.getValue()));
            }
        }
        return out;
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
