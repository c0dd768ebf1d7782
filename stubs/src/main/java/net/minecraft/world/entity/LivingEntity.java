// Stand-in for Minecraft's LivingEntity: an entity with hands, health and status effects.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20;
    /** The effects on it (nothing here gives any). */
    private final Set<Holder<MobEffect>> effects = new HashSet<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float h) {
        // Stored as given; the game clamps health between 0 and the max health.
        health = h;
    }

    /** Not removed, and with health left. */
    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.contains(effect);
    }

    public float getMaxHealth() {
        // Always 20 here; the game reads it from the max health attribute.
        return 20;
    }
}
