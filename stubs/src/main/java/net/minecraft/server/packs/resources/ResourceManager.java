// Stand-in for Minecraft's ResourceManager: files looked up across the selected packs, a later
// pack's file hiding an earlier one's.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * listResources takes no filter; the game's also takes a predicate on file ids.
 */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Every pack's copy of the file, in load order. */
    List<Resource> getResourceStack(Identifier id);

    /** The files under <namespace>/<dir> in every pack, the top one per id. */
    Map<Identifier, Resource> listResources(String dir);

    default Resource getResourceOrThrow(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
