// Stand-in for Minecraft's Pack: an available data pack, by id, opened as its resources.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

public class Pack {
    private final String id;
    private final Path root;

    public Pack(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    public Stream<PackResources> open() {
        // The stub's open returns a one-element stream, whereas Minecraft's Pack.open returns the
        // PackResources itself.
        return Stream.of(new PackResources(id, root));
    }
}
