// Stand-in for Minecraft's ExperienceOrb: experience lying in the world.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public static void award(ServerLevel level, Vec3 at, int amount) {
        // One orb takes the whole amount here; the game splits it among several orbs.
        if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, at.x, at.y, at.z, amount));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString() + " value " + value;
    }
}
