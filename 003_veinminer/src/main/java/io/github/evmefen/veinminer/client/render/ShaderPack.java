package io.github.evmefen.veinminer.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.evmefen.veinminer.Veinminer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Queries to Iris (or Oculus) about the active shader pack, made through
 * reflection so that neither needs to be installed.
 */
public final class ShaderPack {
    private ShaderPack() {}

    private static MethodHandle inUse;
    /**
     * This is set before the lookup and never cleared, so a failed lookup is not repeated.
     */
    private static boolean tried;

    public static boolean active() {
        if (!tried) {
            tried = true;
            if (Veinminer.platform().isModLoaded("iris")
                    || Veinminer.platform().isModLoaded("oculus")) try {
                try {
                    inUse = MethodHandles.publicLookup().findStatic(
                            Class.forName("net.irisshaders.iris.Iris"),
                            "isPackInUseQuick", MethodType.methodType(boolean.class));
                } catch (NoSuchMethodException old) {
                    // Without the shortcut, fall back to the public API.
                    Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                    // Binding the instance leaves a handle that takes no arguments and returns
                    // boolean, the same type as the Iris path, so invokeExact fits both.
                    inUse = MethodHandles.publicLookup()
                            .findVirtual(api, "isShaderPackInUse", MethodType.methodType(boolean.class))
                            .bindTo(api.getMethod("getInstance").invoke(null));
                }
            } catch (Throwable t) {
                Veinminer.LOG.warn("Veinminer: can't ask Iris whether a shader pack is on ({})", t.toString());
            }
        }
        if (inUse == null) return false;
        // The cast must match the handle type exactly for invokeExact. Any failure drops the
        // handle, so every later call returns false without retrying.
        try { return (boolean) inUse.invokeExact(); }
        catch (Throwable t) { inUse = null; return false; }
    }

    // Iris's answer to whether the active pack uses separate ambient occlusion.
    private static MethodHandle separateAo;
    private static boolean aoTried;

    /**
     * These are set together in tag(). A null beginBlock makes tag() pass every buffer through.
     */
    private static MethodHandle stateIds, idOf, beginBlock;
    private static Class<?> sensitive;

    private static boolean tagTried;
    private static BlockState tagState;
    private static BlockPos tagPos;

    /**
     * Which block and where the drawing goes next, so the buffers it opens
     * can say so.
     */
    public static void tagging(BlockState state, BlockPos pos) {
        // The values are kept until the next call. tag() does nothing while the state is null.
        tagState = state;
        tagPos = pos;
    }

    public static boolean separateAo() {
        if (!active()) return false;
        // The handle is looked up once; a failure leaves it null.
        try {
            if (!aoTried) {
                aoTried = true;
                Class<?> w = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
                separateAo = MethodHandles.publicLookup()
                        .findVirtual(w, "shouldUseSeparateAo", MethodType.methodType(boolean.class))
                        .bindTo(w.getField("INSTANCE").get(null));
            }
            return separateAo != null && (boolean) separateAo.invoke();
        } catch (Throwable t) {
            separateAo = null;
            return false;
        }
    }

    /**
     * Tells an Iris block-sensitive buffer the shader-pack id of the block
     * set by {@link #tagging}, and wraps the buffer in an {@link AoBuffer}
     * when the pack uses separate ambient occlusion.
     */
    public static VertexConsumer tag(VertexConsumer vc) {
        // With no tagged block or no active pack, the buffer is returned untouched.
        if (tagState == null || !active()) return vc;
        try {
            if (!tagTried) {
                // The handles are looked up once.
                tagTried = true;
                MethodHandles.Lookup l = MethodHandles.publicLookup();
                Class<?> w = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
                stateIds = l.findVirtual(w, "getBlockStateIds",
                        MethodType.methodType(Class.forName("it.unimi.dsi.fastutil.objects.Object2IntMap")))
                        .bindTo(w.getField("INSTANCE").get(null));
                idOf = l.findVirtual(Class.forName("it.unimi.dsi.fastutil.objects.Object2IntFunction"),
                        "getOrDefault",
                        MethodType.methodType(int.class, Object.class, int.class));
                sensitive = Class.forName("net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder");
                beginBlock = l.findVirtual(sensitive, "beginBlock",
                        MethodType.methodType(void.class, int.class, byte.class, byte.class,
                                int.class, int.class, int.class));
            }
            // Only block-sensitive buffers take a block id.
            if (beginBlock == null || !sensitive.isInstance(vc)) return vc;

            Object ids = stateIds.invoke();
            if (ids == null) return vc;
            // -1 is the default for states missing from the pack's map, and those are left
            // untagged.
            int id = (int) idOf.invoke(ids, tagState, -1);
            if (id < 0) return vc;

            // Each coordinate is masked to 0 to 15 within its 16-block section. For example, x =
            // -3 gives 13.
            beginBlock.invoke(vc, id, (byte)0, (byte) tagState.getLightEmission(),
                    tagPos.getX() & 15, tagPos.getY() & 15, tagPos.getZ() & 15);
            // Only buffers that received an id get wrapped.
            return separateAo() ? new AoBuffer(vc) : vc;
        } catch (Throwable t) {
            // After a failure, tagging stays off: tagTried stays true and a null beginBlock
            // returns vc early.
            beginBlock = null;
            Veinminer.LOG.warn("Veinminer: can't give stand-ins their shader-pack id ({})", t.toString());
            return vc;
        }
    }
}
