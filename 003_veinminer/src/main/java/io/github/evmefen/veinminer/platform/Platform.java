package io.github.evmefen.veinminer.platform;

import io.github.evmefen.veinminer.Veinminer;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Loader-specific services. The rest of the mod reaches the active implementation through get().
 */
public interface Platform {
    static Platform get() {
        return Veinminer.platform();
    }

    String loader();

    Path configDir();

    boolean isModLoaded(String id);

    /**
     * Null when no mod with that id is loaded.
     */
    @Nullable String modVersion(String id);

    boolean isFakePlayer(ServerPlayer player);

    /**
     * Asks the platform's block-break listeners whether this break may go ahead.
     *
     * True means the break is allowed.
     */
    boolean mayBreak(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state);

    /** A bare fake player, for the self test. Null where the platform has none. */
    default @Nullable ServerPlayer testFakePlayer(ServerLevel level) {
        return null;
    }
}
