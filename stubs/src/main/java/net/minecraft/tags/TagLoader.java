// Stand-in for Minecraft's TagLoader: reads data/<ns>/tags/<registry>/**/*.json from every pack in
// load order ("replace" drops what earlier packs said) and resolves nested #tags.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private TagLoader() {
    }

    /** Tag id to its entries' ids, every nested tag expanded. */
    public static Map<Identifier, List<Identifier>> load(ResourceManager manager, String registry) {
        String dir = "tags/" + registry;
        Map<Identifier, List<String>> raw = new LinkedHashMap<>();
        for (Identifier file : manager.listResources(dir).keySet()) {
            String path = file.getPath();
            if (!path.endsWith(".json")) continue;
            Identifier tag = Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5));
            List<String> values = new ArrayList<>();
            for (Resource r : manager.getResourceStack(file)) {
                try (Reader in = new InputStreamReader(r.open(), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(in).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement v : o.getAsJsonArray("values")) {
                        // The "required" flag of an object entry is ignored and ids are not
                        // checked against the registry, where the game refuses to load a tag with
                        // missing required references and logs them.
                        values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString());
                    }
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tag, file, r.sourcePackId(), e);
                }
            }
            raw.put(tag, values);
        }
        Map<Identifier, List<Identifier>> out = new LinkedHashMap<>();
        for (Identifier tag : raw.keySet()) out.put(tag, List.copyOf(expand(tag, raw, new HashSet<>())));
        return out;
    }

    private static Set<Identifier> expand(Identifier tag, Map<Identifier, List<String>> raw, Set<Identifier> seen) {
        Set<Identifier> out = new LinkedHashSet<>();
        if (!seen.add(tag)) return out;
        for (String v : raw.getOrDefault(tag, List.of())) {
            if (v.startsWith("#")) {
                Identifier inner = Identifier.tryParse(v.substring(1));
                // A nested tag that no file defines expands to nothing here, while the game counts
                // it as a missing reference.
                if (inner != null) out.addAll(expand(inner, raw, seen));
            } else {
                Identifier id = Identifier.tryParse(v);
                if (id != null) out.add(id);
            }
        }
        return out;
    }
}
