// Stand-in for Minecraft's ClientLevel: the client's copy of the open world's overworld. It starts
// with the server's blocks; the server's block changes are set through its chunks, and the display
// entities the server has are mirrored into it (ClientPacketListener). One biome throughout.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Holder<Biome> biome = new Holder.Reference<>(new Biome());
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);

    public ClientLevel(Map<Long, BlockState> blocks) {
        super(true);
        this.blocks.putAll(blocks);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return chunks.computeIfAbsent((long) (pos.getX() >> 4) << 32 | (pos.getZ() >> 4) & 0xFFFFFFFFL, k -> new LevelChunk(this));
    }

    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver color) {
        // Takes the single biome's colour with no blending; Minecraft averages the colours of
        // nearby biomes over the blend radius.
        return color.getColor(biome.value(), pos.getX(), pos.getZ());
    }

    public CardinalLighting cardinalLighting() {
        return CardinalLighting.DEFAULT;
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }
}
