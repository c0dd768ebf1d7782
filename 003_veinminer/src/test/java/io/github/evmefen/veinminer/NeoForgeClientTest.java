/*
 * Runs the Forge-style client checks with the "neoforge" loader.
 */
package io.github.evmefen.veinminer;

/** The NeoForge client: the mods list opens the Veinminer page (ForgeStyleClientChecks). */
class NeoForgeClientTest extends ForgeStyleClientChecks {
    @Override
    String loader() {
        return "neoforge";
    }
}
