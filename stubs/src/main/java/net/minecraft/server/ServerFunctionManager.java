// Stand-in for Minecraft's ServerFunctionManager: the data packs' functions and function tags,
// run line by line through the command dispatcher.
package net.minecraft.server;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.functions.CommandFunction;

public class ServerFunctionManager {
    private final MinecraftServer server;
    private Map<Identifier, CommandFunction> functions = Map.of();
    private Map<Identifier, List<CommandFunction>> tags = Map.of();

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    public void replace(Map<Identifier, CommandFunction> functions, Map<Identifier, List<CommandFunction>> tags) {
        this.functions = Map.copyOf(functions);
        this.tags = Map.copyOf(tags);
    }

    public Optional<CommandFunction> get(Identifier id) {
        return Optional.ofNullable(functions.get(id));
    }

    public List<CommandFunction> getTag(Identifier id) {
        return tags.getOrDefault(id, List.of());
    }

    /** Runs each line until a return; returns what the return gave, or 0 when none ran. */
    public int execute(CommandFunction function, CommandSourceStack source) {
        // Lines are trimmed and sent to the dispatcher as text on every call, whereas the game
        // parses them once when data packs load; backslash continuations and $ macro lines get no
        // handling here.
        for (String line : function.lines()) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            boolean[] ok = {false};
            int[] result = {0};
            server.getCommands().performPrefixedCommand(source.withCallback((s, r) -> {
                ok[0] = s;
                result[0] = r;
            }), l);
            if (ok[0] && (l.startsWith("return ") || l.contains(" run return "))) return result[0];
        }
        return 0;
    }
}
