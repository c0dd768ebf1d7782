/*
 * A Copy answers the block questions a renderer asks while it tesselates one copied block. Its own
 * place returns the copied state, and other places return Journal's earlier state if one is kept,
 * else the live level's. Light is always read from the live level. Its tagged buffers tie it to
 * the shader mod: Iris.tag adds to the list, and untagAll ends and clears it. Copies are built per
 * draw by BlockLook, Shadows and Probe, and never reused across frames.
 */
package io.github.evmefen.blocklook;

import io.github.evmefen.blocklook.compat.Iris;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

// one copy of a block, drawn in place of the real one: the copied state, its real place (home)
// and the client level it belongs to. A fresh copy is made for every draw and every pass, since
// the geometry callback reads it later.
public class Copy {
    /** Where the copy's centre was drawn, relative to the camera. */
    public final Vector3f centre = new Vector3f();
    public final BlockState state;
    public final BlockPos home;
    public final ClientLevel level;
    /** Drawn by a shadow replay; such a copy casts no further shadow. */
    boolean shadow;
    /** The copies drawn together with this one; none today. */
    @Nullable Group group;
    /** The vertex buffers the shader mod was told this copy's block id on; ended by untagAll. */
    public final List<Object> tagged = new ArrayList<>();

    Copy(BlockPos home, BlockState state, ClientLevel level) {
        this.home = home;
        this.state = state;
        this.level = level;
    }

    /**
     * The copied state at home; elsewhere what the level held there before a held block's
     * neighbours changed, else the level's state, so the copy is culled as the terrain block was.
     */
    BlockState stateAt(BlockPos pos) {
        // Home always answers with the copied state, even if the level now holds something else
        // there, such as air.
        if (pos.equals(home)) return state;
        BlockState before = Journal.before(level, pos);
        // For example, if a held block's neighbour was stone and is now air, Journal still returns
        // stone here, so the shared face stays culled.
        return before != null ? before : level.getBlockState(pos);
    }

    int brightness(LightLayer layer, BlockPos pos) {
        // Light is not journalled: a neighbour that changed lights the copy as it is now, not as
        // it was.
        return level.getBrightness(layer, pos);
    }

    int rawBrightness(BlockPos pos, int darkening) {
        return level.getRawBrightness(pos, darkening);
    }

    /** Ends the block on every buffer it was begun on, then forgets them. */
    void untagAll() {
        // Every buffer in the list had beginBlock called on it successfully, so each one gets
        // exactly one end.
        for (Object buffer : tagged) Iris.endBlock(buffer);
        // Clearing stops a second untagAll from ending the same blocks again.
        tagged.clear();
    }

    // copies that move as one; a group that casts its own shadow keeps its copies out of Shadows.
    static final class Group {
        /**
         * False by default, so a new group's copies still go to Shadows unless a group sets this.
         */
        boolean ownShadow;
    }
}
