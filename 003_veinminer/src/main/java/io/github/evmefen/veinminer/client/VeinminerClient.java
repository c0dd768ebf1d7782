package io.github.evmefen.veinminer.client;

import io.github.evmefen.profetsettings.ProfetSettings;
import io.github.evmefen.veinminer.client.config.VeinminerSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only code. Each loader's client initializer calls {@link #register()}.
 */
public final class VeinminerClient {

    /**
     * Same logger name as Veinminer.LOG, so client and common messages come out under one name.
     */
    public static final Logger LOG = LoggerFactory.getLogger("Veinminer");

    private VeinminerClient() {
    }

    /**
     * Registers Veinminer's settings page with ProfetSettings.
     */
    public static void register() {
        // Same id that ConfigScreens.create opens; the two strings have to stay in step.
        ProfetSettings.register("veinminer", VeinminerSettings::create);
    }

}
