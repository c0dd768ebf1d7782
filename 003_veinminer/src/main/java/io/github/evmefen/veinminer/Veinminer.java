/*
 * Holds the mod's id, its shared logger and the active Platform, which init stores before loading
 * the config; platform() returns null until init has run.
 */
package io.github.evmefen.veinminer;

import io.github.evmefen.veinminer.platform.Platform;
import io.github.evmefen.veinminer.server.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared identity and initialization.
 */
public final class Veinminer {

    public static final String ID = "veinminer";
    public static final Logger LOG = LoggerFactory.getLogger("Veinminer");

    private static Platform platform;

    private Veinminer() {
    }

    public static Platform platform() {
        return platform;
    }

    /**
     * Stores the platform and loads the config.
     */
    public static void init(Platform newPlatform) {
        // Assigned before Config.load, so platform() already returns the new platform while the
        // config loads.
        platform = newPlatform;
        Config.load();
        Veinminer.LOG.info("Veinminer loaded ({})", newPlatform.loader());
    }
}
