// Stand-in for Minecraft's CommandFunction: the command lines of one .mcfunction file.
package net.minecraft.server.functions;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * This stub holds raw text lines only; Minecraft's CommandFunction is an interface that is
 * instantiated before it runs.
 */
public record CommandFunction(Identifier id, List<String> lines) {
}
