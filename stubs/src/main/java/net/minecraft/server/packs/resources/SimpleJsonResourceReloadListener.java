// Stand-in for Minecraft's SimpleJsonResourceReloadListener: reads every JSON file of one data
// folder through a codec and hands the decoded values on; a file that fails is logged and skipped.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    /**
     * Reads, decodes and applies in one synchronous call, where the game's listener prepares the
     * decoded map on a background executor and applies it later on the game executor.
     */
    @Override
    public void reload(ResourceManager manager) {
        Map<Identifier, T> out = new LinkedHashMap<>();
        String dir = lister.directory();
        for (Map.Entry<Identifier, Resource> e : manager.listResources(dir).entrySet()) {
            String path = e.getKey().getPath();
            if (!path.endsWith(lister.extension())) continue;
            Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring(dir.length() + 1, path.length() - lister.extension().length()));
            try (Reader r = new InputStreamReader(e.getValue().open(), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(r);
                DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
                if (result.result().isPresent()) out.put(id, result.result().get());
                else LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, e.getKey(), result.errorMessage().orElse("error"));
            } catch (Exception ex) {
                LOGGER.error("Couldn't parse data file '{}' from '{}'", id, e.getKey(), ex);
            }
        }
        apply(out, manager, ProfilerFiller.EMPTY);
    }

    protected abstract void apply(Map<Identifier, T> values, ResourceManager manager, ProfilerFiller profiler);
}
