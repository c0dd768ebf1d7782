/*
 * Runs the Forge-style server checks with the "forge" loader.
 */
package io.github.evmefen.veinminer;

/** The Forge server: the mod, a coal vein and a claim veto (ForgeStyleServerChecks). */
class ForgeServerTest extends ForgeStyleServerChecks {
    @Override
    String loader() {
        return "forge";
    }
}
