// Stand-in for Mod Menu's ModMenuApi: what a mod's "modmenu" entry point offers Mod Menu.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** The factory of the mod's config screen; none by default. */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
