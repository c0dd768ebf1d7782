/*
 * Runs the shared Forge-style server checks against the NeoForge loader, which loader() names.
 */
package io.github.evmefen.veinminer;

/** The NeoForge server: the mod, a coal vein and a claim veto (ForgeStyleServerChecks). */
class NeoForgeServerTest extends ForgeStyleServerChecks {
    @Override
    String loader() {
        return "neoforge";
    }
}
