// Stand-in for Minecraft's MobEffects: the status effects the mod names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> HASTE = new Holder.Reference<>(new MobEffect());

    private MobEffects() {
    }
}
