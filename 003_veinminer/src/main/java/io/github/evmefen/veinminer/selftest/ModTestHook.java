/*
 * Writes one log line stating which test-only hooks are active, from each hook's wanted flag. For
 * the test blocks it also reports whether their field was actually set.
 */
package io.github.evmefen.veinminer.selftest;

import io.github.evmefen.veinminer.client.VeinminerClient;

/**
 * The mod's test-only hooks (test blocks, break guard, break takeover): which of them the chosen
 * scenes turned on, logged once the game has loaded and before the script runs.
 */
final class ModTestHook {
    private ModTestHook() {
    }

    static void audit() {
        // Three outcomes: off when not wanted, registered when wanted and tin is set, and wanted
        // but not registered when tin is still null.
        final String blocks = !TestBlocks.wanted() ? "off" : TestBlocks.tin != null ? "registered" : "wanted but not registered";
        VeinminerClient.LOG.info("[selftest] test hooks: blocks {}, break guard {}, break takeover {}",
                blocks, BreakGuard.wanted() ? "on" : "off", BreakTakeover.wanted() ? "on" : "off");
    }
}
