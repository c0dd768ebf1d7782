// Stand-in for Minecraft's ServerTickRateManager: whether the game is frozen.
package net.minecraft.server;

public class ServerTickRateManager {
    private boolean frozen;

    /**
     * There is no tick stepping here, unlike the game.
     */
    public boolean runsNormally() {
        return !frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }
}
