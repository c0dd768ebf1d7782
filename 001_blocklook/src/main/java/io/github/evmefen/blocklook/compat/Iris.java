/*
 * Iris reaches the Iris shader mod only through reflection, and every method here degrades to
 * doing nothing when the mod or a member is missing. look resolves the class and methods once and
 * caches them. tag begins a block on block-sensitive buffers with the copy's id and records them
 * on the copy. endBlock later ends them, called through Copy.untagAll. packInUse and
 * feedsBlockIdAsFloat answer from the cached lookup.
 */
package io.github.evmefen.blocklook.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.blocklook.Copy;

import java.lang.reflect.Method;

import org.jspecify.annotations.Nullable;

// the shader mod, reached by reflection only: blocklook runs the same with or without it, and
// every lookup that fails leaves the vertices as they are.
public final class Iris {
    private static final String BUFFER = "net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder";

    private static boolean looked;
    private static @Nullable Class<?> sensitive;
    private static @Nullable Method begin;
    private static @Nullable Method end;
    private static @Nullable Object settings;
    private static @Nullable Method ids;
    private static @Nullable Method inUse;

    private Iris() {}

    private static synchronized void look() {
        if (looked) return;
        // The flag is set before trying, so a failed lookup is never retried; synchronized keeps
        // two threads from looking up at once.
        looked = true;
        try {
            sensitive = Class.forName(BUFFER);
            begin = sensitive.getMethod("beginBlock", int.class, byte.class, byte.class, int.class, int.class, int.class);
            end = sensitive.getMethod("endBlock");
            Class<?> w = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            settings = w.getField("INSTANCE").get(null);
            ids = w.getMethod("getBlockStateIds");
            inUse = Class.forName("net.irisshaders.iris.Iris").getMethod("isPackInUseQuick");
        } catch (ReflectiveOperationException | LinkageError e) {
            // Only sensitive is cleared, and tag and feedsBlockIdAsFloat test just that, so one
            // missing member turns both off.
            sensitive = null;
        }
    }

    /** A shader pack is on, so Iris draws a shadow pass. */
    public static boolean packInUse() {
        look();
        try {
            // If the lookup never found the method, the answer is simply false.
            return inUse != null && (boolean) inUse.invoke(null);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * Tells a block-sensitive buffer the copy's block id, as terrain vertices carry it, and
     * remembers the buffer on the copy so untagAll can end the block.
     */
    public static VertexConsumer tag(VertexConsumer vc, Copy c) {
        look();
        // The cheap checks come first, so buffers that are not block-sensitive never cause a
        // reflective call.
        if (sensitive == null || !sensitive.isInstance(vc) || !packInUse()) return vc;
        try {
            Object map = ids.invoke(settings);
            if (map == null) return vc;
            // getOrDefault is looked up on the map's own class each call, and -1 marks a state the
            // pack gives no id.
            int id = (int) map.getClass().getMethod("getOrDefault", Object.class, int.class).invoke(map, c.state, -1);
            if (id < 0) return vc;
            // The last three arguments are the home's place within its 16-block section, as in
            // Probe: a home at x = -3 passes 13.
            begin.invoke(vc, id, (byte) 0, (byte) c.state.getLightEmission(),
                    c.home.getX() & 15, c.home.getY() & 15, c.home.getZ() & 15);
            // The buffer is recorded only after begin succeeded, so untagAll never ends a block
            // that was not begun.
            c.tagged.add(vc);
        } catch (ReflectiveOperationException e) {
            // an Iris of another shape: untagged
        }
        return vc;
    }

    public static void endBlock(Object buffer) {
        try {
            // end can be null only if the lookup failed before reaching it.
            if (end != null) end.invoke(buffer);
        } catch (ReflectiveOperationException e) {
            // an Iris of another shape: nothing to end
        }
    }

    /** Iris binds mc_Entity as a float attribute; without Iris it stays an integer one. */
    public static boolean feedsBlockIdAsFloat() {
        look();
        // The answer follows the block-sensitive buffer class being found, not whether a pack is
        // in use.
        return sensitive != null;
    }
}
