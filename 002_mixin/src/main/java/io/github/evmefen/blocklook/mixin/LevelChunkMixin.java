package io.github.evmefen.blocklook.mixin;

import io.github.evmefen.blocklook.Journal;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Block changes in a chunk go through setBlockState; those in the client level are logged
// with the state before and after the change.
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {
    /**
     * Runs at HEAD so that getBlockState(pos) still returns the state before the change. At RETURN
     * it would already read the new state.
     */
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void profet_blocklook$changed(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir) {
        LevelChunk self = (LevelChunk) (Object) this;
        // Only chunks whose level is a ClientLevel are logged. Changes in other levels pass through
        // untouched.
        if (self.getLevel() instanceof ClientLevel level) {
            Journal.changed(level, pos, self.getBlockState(pos), state);
        }
    }
}
