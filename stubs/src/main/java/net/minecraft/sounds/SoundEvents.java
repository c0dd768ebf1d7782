// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent CHICKEN_EGG = new SoundEvent(Identifier.withDefaultNamespace("entity.chicken.egg"));
    public static final SoundEvent STONE_BREAK = new SoundEvent(Identifier.withDefaultNamespace("block.stone.break"));

    private SoundEvents() {
    }
}
