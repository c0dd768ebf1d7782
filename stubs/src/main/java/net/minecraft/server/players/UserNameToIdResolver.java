// Stand-in for Minecraft's name-to-uuid cache: the players this server has seen, kept in the
// game folder's usercache.json ([{"name": ..., "uuid": ...}]) across starts.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class UserNameToIdResolver {
    private final Map<String, NameAndId> known = new LinkedHashMap<>();
    private final Path file;

    public UserNameToIdResolver(Path file) {
        this.file = file;
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                add(new NameAndId(UUID.fromString(o.get("uuid").getAsString()), o.get("name").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns only what the map holds, where the game's resolver, on a miss, asks the profile
     * lookup service (or makes an offline id) and caches the answer.
     */
    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(known.get(name.toLowerCase(Locale.ROOT)));
    }

    public void add(NameAndId who) {
        known.put(who.name().toLowerCase(Locale.ROOT), who);
    }

    public void save() {
        JsonArray out = new JsonArray();
        for (NameAndId who : known.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", who.name());
            o.addProperty("uuid", who.id().toString());
            out.add(o);
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
