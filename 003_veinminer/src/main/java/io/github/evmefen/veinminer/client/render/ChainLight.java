package io.github.evmefen.veinminer.client.render;

import io.github.evmefen.veinminer.core.StandKeys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
Raises the light at a point to that of any marked display entity with a
brightness override close to it.
*/
public final class ChainLight {
    private ChainLight() {}

    /**
     * Within 2.25 blocks, compared squared to avoid a square root.
     */
    private static final double RANGE_SQ = 2.25 * 2.25;

    private static final List<Vec3> AT         = new ArrayList<>();
    private static final List<Integer> LIGHT   = new ArrayList<>();
    /**
     * Starting at Long.MIN_VALUE with no level makes the first call always refill the lists.
     */
    private static long stamp = Long.MIN_VALUE;
    private static ClientLevel stampLevel;

    public static int floor(double x, double y, double z, int light) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return light;

        long now = level.getGameTime();
        if (now != stamp || level != stampLevel) {
            stamp = now;
            stampLevel = level;

            // Collected once per game tick and level.
            AT.clear();
            LIGHT.clear();
            for (Entity e : level.entitiesForRendering()) {
                if (!(e instanceof Display d)) continue;
                Display.RenderState rs = d.renderState();
                if (rs == null) continue;
                if (!StandKeys.isMark(rs.glowColorOverride())) continue;
                // A value of -1 means the display has no brightness override, so it cannot raise
                // the light.
                if (rs.brightnessOverride() == -1) continue;
                AT.add(d.position());
                LIGHT.add(rs.brightnessOverride());
            }
        }

        int best = light;
        for (int i = 0; i < AT.size(); i++) {
            Vec3 p = AT.get(i);
            // Distance is measured from half a block above the entity's position. An entity at
            // (10, 64, 10) and a point at (11, 65, 10) give 1 + 0.25 + 0 = 1.25 < 5.0625, so it
            // counts.
            double dx = p.x - x, dy = p.y + 0.5 - y, dz = p.z - z;
            if (dx*dx + dy*dy + dz*dz < RANGE_SQ) {
                best = LightCoordsUtil.max(best, LIGHT.get(i));
            }
        }
        return best;
    }
}
