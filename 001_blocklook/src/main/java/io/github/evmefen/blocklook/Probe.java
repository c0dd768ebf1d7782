/*
 * Probe checks the copy renderer against the terrain renderer, one cell at a time. For each cell
 * it collects the model parts once, with the same seed, then tesselates them twice into Recorders:
 * once against the level and once through a View of a Copy at that place. The two recorded call
 * lists are compared, and the per-cell entries and totals are written as pretty-printed JSON. It
 * also returns the totals as a Result.
 */
package io.github.evmefen.blocklook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BlockModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

// blocklook's check of itself in a world: each placed block is tesselated as the terrain does it,
// against the level, and as a copy at its home does it, through the copy's view. A copy that stands
// in place should look exactly like the terrain block.
public final class Probe {
    private Probe() {}

    /** states: cells probed; exact + differ = states; skipped: cells holding a block with no model. */
    public record Result(int states, int exact, int differ, int skipped) {
        public String summary() {
            return states + " states, " + exact + " exact, " + differ + " differ, " + skipped + " skipped";
        }
    }

    /** Probes the cells, writes the report (counts, then one entry a cell) to {@code out}, and returns the counts. */
    public static Result run(ClientLevel level, List<BlockPos> cells, Path out) throws IOException {
        // The block renderer is the client's shared one, so run belongs on the client thread with
        // a level loaded.
        BlockRenderDispatcher br = Minecraft.getInstance().getBlockRenderer();
        int exact = 0, differ = 0, skipped = 0;
        JsonArray entries = new JsonArray();
        for (BlockPos pos : cells) {
            BlockState state = level.getBlockState(pos);
            // Seeding from the state and position picks the same random model variant for both
            // tesselations, so a variant difference never shows up as a differ.
            List<BlockModelPart> parts = br.getBlockModel(state).collectParts(RandomSource.create(state.getSeed(pos)));
            JsonObject entry = new JsonObject();
            entry.addProperty("pos", pos.getX() + " " + pos.getY() + " " + pos.getZ());
            entry.addProperty("state", state.toString());
            if (parts.isEmpty()) {
                skipped++;
                entry.addProperty("result", "skipped");
            } else {
                // Both runs share one parts list, so any difference comes from the view: culling,
                // tint, light or ambient occlusion.
                Recorder terrain = tesselate(br, level, parts, state, pos);
                Recorder copy = tesselate(br, new View(new Copy(pos.immutable(), state, level)), parts, state, pos);
                // A single call differing in order or value, such as a light value on one vertex,
                // makes the whole cell differ.
                boolean same = terrain.calls.equals(copy.calls);
                if (same) exact++;
                else differ++;
                entry.addProperty("result", same ? "exact" : "differ");
                // Vertex counts are reported for differing cells too, which shows whether faces
                // were culled differently or only values changed.
                entry.addProperty("terrain_vertices", terrain.vertices);
                entry.addProperty("copy_vertices", copy.vertices);
            }
            entries.add(entry);
        }
        // For example, 10 cells with 2 skipped, 7 exact and 1 differ give states 8, not 10.
        Result r = new Result(exact + differ, exact, differ, skipped);
        JsonObject report = new JsonObject();
        report.addProperty("states", r.states());
        report.addProperty("exact", r.exact());
        report.addProperty("differ", r.differ());
        report.addProperty("skipped", r.skipped());
        report.add("cells", entries);
        // The absolute path always has a parent, even for a bare file name, so creating
        // directories cannot fail on a null parent.
        Files.createDirectories(out.toAbsolutePath().getParent());
        Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        return r;
    }

    /** The block at pos as one terrain section would hold it: placed within its 16-block section. */
    private static Recorder tesselate(BlockRenderDispatcher br, BlockAndTintGetter view, List<BlockModelPart> parts, BlockState state, BlockPos pos) {
        PoseStack pose = new PoseStack();
        // The low four bits give the place within a 16-block section, also for negative
        // coordinates: x = -3 becomes 13, and x = 37 becomes 5.
        pose.translate(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        Recorder r = new Recorder();
        // The true flag asks for face culling, so which faces appear depends on the neighbours the
        // view reports.
        br.getModelRenderer().tesselateBlock(view, parts, state, pos, pose, r, true, OverlayTexture.NO_OVERLAY);
        return r;
    }

    // every call a tesselation makes, in order, with its values
    private static final class Recorder implements VertexConsumer {
        /**
         * Numbers are written with Java's default float and int text, so two floats that print
         * alike compare equal here.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Both addVertex forms count, so the count is the number of vertices whichever form the
         * renderer uses.
         */
        int vertices;

        private VertexConsumer call(String what) {
            calls.add(what);
            // Returning this keeps chained setter calls recording into the same list.
            return this;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return call("vertex " + x + " " + y + " " + z);
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            vertices++;
            // The full form is one entry, so a renderer switching between the full form and the
            // chained form would be a differ even with equal values.
            call("vertex " + x + " " + y + " " + z + " " + color + " " + u + " " + v + " " + overlay + " " + light + " " + nx + " " + ny + " " + nz);
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return call("color " + r + " " + g + " " + b + " " + a);
        }

        @Override
        public VertexConsumer setColor(int color) {
            return call("color " + color);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return call("uv " + u + " " + v);
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return call("uv1 " + u + " " + v);
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return call("uv2 " + u + " " + v);
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            return call("uv3 " + u + " " + v);
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return call("normal " + x + " " + y + " " + z);
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return call("line width " + width);
        }
    }
}
