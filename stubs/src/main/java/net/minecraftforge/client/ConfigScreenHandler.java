// Stand-in for Forge's ConfigScreenHandler: the config screen a mod registers as an extension point
// of its container, which the mods list's config button opens.
package net.minecraftforge.client;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** The mod's config screen over the mods list, or empty when the mod registered none. */
    public static Optional<BiFunction<Minecraft, Screen, Screen>> getScreenFactoryFor(IModInfo selectedMod) {
        return ModList.getModContainerById(selectedMod.getModId())
                .flatMap(c -> c.getCustomExtension(ConfigScreenFactory.class))
                .map(ConfigScreenFactory::screenFunction);
    }

    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
