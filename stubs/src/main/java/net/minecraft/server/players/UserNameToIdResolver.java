// Stand-in for Minecraft's name-to-uuid cache: the players this server has seen.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class UserNameToIdResolver {
    private final Map<String, NameAndId> known = new LinkedHashMap<>();

    public Optional<NameAndId> get(String name) {
        return Optional.ofNullable(known.get(name.toLowerCase(java.util.Locale.ROOT)));
    }

    public void add(NameAndId who) {
        known.put(who.name().toLowerCase(java.util.Locale.ROOT), who);
    }
}
