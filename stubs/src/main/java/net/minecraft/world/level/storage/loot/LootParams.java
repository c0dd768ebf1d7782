// Stand-in for Minecraft's LootParams: what a loot roll knows about the break.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class LootParams {
    private LootParams() {
    }

    /**
     * Here the parameters are fixed fields set in the constructor; Minecraft's builder takes them
     * through withParameter calls.
     */
    public static final class Builder {
        public final ServerLevel level;
        public final BlockPos pos;
        public final ItemStack tool;
        public final @Nullable Entity breaker;

        public Builder(ServerLevel level, BlockPos pos, ItemStack tool, @Nullable Entity breaker) {
            this.level = level;
            this.pos = pos;
            this.tool = tool;
            this.breaker = breaker;
        }
    }
}
