// Stand-in for Minecraft's Options: the client's settings the mod reads or sets (the sneak key, the
// GUI scale, 0 for the largest that fits, and the clouds).
package net.minecraft.client;

import java.util.List;

public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak", "key.keyboard.left.shift");
    /**
     * The range here is fixed at 0 to 4 and changing the value does nothing further; in Minecraft
     * the top of the range follows the window size, and a change rescales the GUI.
     */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", v -> null, (c, v) -> c,
            new OptionInstance.IntRange(0, 4), 0, v -> { });
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("options.renderClouds", v -> null,
            (c, v) -> c, new OptionInstance.Cycle<>(List.of(CloudStatus.values())), CloudStatus.FANCY, v -> { });

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }
}
