// Stand-in for Minecraft's Options: the client's settings the mod reads (the sneak key).
package net.minecraft.client;

public class Options {
    public final KeyMapping keyShift = new KeyMapping("key.sneak", "key.keyboard.left.shift");
}
