// Stand-in for Minecraft's PackResources: the files of one pack, under a folder or a zip's root.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;

public class PackResources implements AutoCloseable {
    private final String id;
    private final Path root;

    public PackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String packId() {
        return id;
    }

    public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier file) {
        Path p = root.resolve(type.getDirectory()).resolve(file.getNamespace()).resolve(file.getPath());
        return Files.isRegularFile(p) ? () -> Files.newInputStream(p) : null;
    }

    /** Every file under <type>/<namespace>/<dir>, by its id (namespace and path below the namespace). */
    public Map<Identifier, IoSupplier<InputStream>> listResources(PackType type, String dir) {
        // This stub walks every namespace and returns the files as a map sorted by id. Minecraft's
        // listResources takes one namespace and passes each file to a callback.
        Map<Identifier, IoSupplier<InputStream>> out = new TreeMap<>();
        Path base = root.resolve(type.getDirectory());
        if (!Files.isDirectory(base)) return out;
        try (Stream<Path> namespaces = Files.list(base)) {
            for (Path ns : namespaces.toList()) {
                Path d = ns.resolve(dir);
                if (!Files.isDirectory(d)) continue;
                String namespace = ns.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(d)) {
                    for (Path f : files.filter(Files::isRegularFile).toList()) {
                        String rel = ns.relativize(f).toString().replace('\\', '/');
                        Identifier fid = Identifier.tryParse(namespace + ":" + rel);
                        if (fid != null) out.put(fid, () -> Files.newInputStream(f));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public void close() {
    }
}
