// Stand-in for Minecraft's SoundType: a block's break sound.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class SoundType {
    public static final SoundType STONE = new SoundType(SoundEvents.STONE_BREAK);

    private final SoundEvent breakSound;

    private SoundType(SoundEvent breakSound) {
        this.breakSound = breakSound;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }
}
