package io.github.evmefen.veinminer.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Veinminer's hook surface for other mods (land protection, etc.).
 *
 * <p>
 * {@code BEFORE_VEIN} listeners can veto a vein; {@code AFTER_VEIN} listeners are told about it afterwards and have no veto.
 */
public final class VeinminerEvents {

    private VeinminerEvents() {
    }

    public static final class Registry<T> {

        /**
         * Copy-on-write, so listeners can be added or removed while another thread is walking the
         * list. A walk sees the list as it stood when the walk began.
         */
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            this.listeners.add(listener);
        }

        public void unregister(T listener) {
            // Removes only the first equal entry; a listener registered twice stays registered
            // once.
            this.listeners.remove(listener);
        }

        public List<T> listeners() {
            // This is the backing list itself, not a copy, so changes made through it change the
            // registry.
            return this.listeners;
        }
    }

    @FunctionalInterface
    public interface BeforeVein {

        /**
         * Return {@code true} to veto the vein.
         */
        boolean veto(ServerLevel level, ServerPlayer player, BlockPos origin, BlockState state, String part);
    }

    @FunctionalInterface
    public interface AfterVein {

        /**
         * The chain broke; {@code broken} is how many blocks came off.
         */
        void after(ServerLevel level, ServerPlayer player, BlockPos origin, String part, int broken);
    }

    public static final Registry<BeforeVein> BEFORE_VEIN = new Registry<>();
    public static final Registry<AfterVein> AFTER_VEIN = new Registry<>();
}
