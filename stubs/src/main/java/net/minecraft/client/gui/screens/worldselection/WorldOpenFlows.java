// Stand-in for Minecraft's WorldOpenFlows: opens a singleplayer world by its folder under saves/
// (created when new), or makes a new one there: its integrated server starts, the player joins and the
// screen closes. A new world is the stand-in's one flat overworld whatever the settings ask.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

import org.jspecify.annotations.Nullable;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String levelId, Runnable onCancel) {
        try {
            // Joins at once; Minecraft may first ask about a backup or about experimental settings
            // before opening the world.
            minecraft.joinWorld(levelId);
        } catch (RuntimeException e) {
            minecraft.console("Could not open world " + levelId + ": " + e);
            onCancel.run();
        }
    }

    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, @Nullable Screen parent) {
        openWorld(levelId, () -> minecraft.setScreen(parent));
    }
}
