/*
 * Runs the Forge-style client checks with the "forge" loader.
 */
package io.github.evmefen.veinminer;

/** The Forge client: the mods list opens the Veinminer page (ForgeStyleClientChecks). */
class ForgeClientTest extends ForgeStyleClientChecks {
    @Override
    String loader() {
        return "forge";
    }
}
