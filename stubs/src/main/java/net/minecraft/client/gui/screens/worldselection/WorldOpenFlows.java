// Stand-in for Minecraft's WorldOpenFlows: opens a singleplayer world by its folder under saves/
// (created when new): its integrated server starts, the player joins and the screen closes.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String levelId, Runnable onCancel) {
        try {
            minecraft.joinWorld(levelId);
        } catch (RuntimeException e) {
            minecraft.console("Could not open world " + levelId + ": " + e);
            onCancel.run();
        }
    }
}
