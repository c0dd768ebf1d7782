// Stand-in for Minecraft's nbt EndTag: the NBT value that stands for nothing (NbtOps.empty()).
package net.minecraft.nbt;

final class EndTag implements Tag {
    static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override
    public String toString() {
        return "END";
    }
}
