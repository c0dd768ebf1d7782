/*
 * Wraps the server's block-destroy routine for a player. Before it runs, the block's state, its
 * block entity and, for blocks that Groups.of maps to a group, a chain mark from Chain.mark are
 * pushed. After it returns, that record is popped, and Hooks.blockBroken gets it if the block
 * changed.
 */
package io.github.evmefen.veinminer.mixin.forge;

import io.github.evmefen.veinminer.server.Chain;
import io.github.evmefen.veinminer.server.Groups;
import io.github.evmefen.veinminer.server.Hooks;
import io.github.evmefen.veinminer.server.Vein;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the state of a block around destroyBlock and reports the break
 * to {@link Hooks} once the block is really gone.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class ForgeChopMixin {
    @Shadow protected ServerLevel level;
    @Shadow @Final protected ServerPlayer player;

    /* destroyBlock can nest, so every call keeps its own record:
       state, block entity and chain mark, newest first. */
    @Unique private final ArrayDeque<Object[]> veinminer$broken = new ArrayDeque<>();

    @Inject(method = "destroyBlock",
            at = @At("HEAD"))
    private void veinminer$before(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Read at HEAD, before destroyBlock can alter the position; the mark is -1 when the block
        // has no group.
        BlockState state = level.getBlockState(pos);
        veinminer$broken.push(new Object[] {state, level.getBlockEntity(pos),
                Groups.of(state.getBlock()) != null ? Chain.mark(level) : -1});
    }

    @Inject(method = "destroyBlock",
            at = @At("RETURN"))
    private void veinminer$after(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // Push and poll both work at the head, so each return takes the record of the innermost
        // open call.
        Object[] entry = veinminer$broken.poll();
        if (entry == null) {
            return;
        }
        BlockState before = (BlockState)entry[0];
        BlockState now = level.getBlockState(pos);
        // A true result counts as a break whenever the state object differs by identity; a false
        // result defers to Vein.cleared on the before and after states.
        if ((cir.getReturnValueZ() ? now != before : Vein.cleared(before, now))) {
            Hooks.blockBroken(level, player, pos, before,
                    (BlockEntity)entry[1], (Integer)entry[2]);
        }
    }
}
