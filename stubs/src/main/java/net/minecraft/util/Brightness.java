// Stand-in for Minecraft's Brightness: a block and sky light pair.
package net.minecraft.util;

public record Brightness(int block, int sky) {
    public int pack() {
        return block << 4 | sky << 20;
    }
}
