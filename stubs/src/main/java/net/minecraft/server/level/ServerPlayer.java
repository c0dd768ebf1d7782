// Stand-in for Minecraft's ServerPlayer: a player on the server, with its game mode, look,
// messages and statistics. Messages go to the server console, marked with the player's name.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private GameType gameType = GameType.SURVIVAL;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public NameAndId nameAndId() {
        return new NameAndId(getUUID(), getScoreboardName());
    }

    public GameType gameMode() {
        return gameType;
    }

    public void setGameMode(GameType type) {
        gameType = type;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public CommandSourceStack createCommandSourceStack() {
        return server.createCommandSourceStack().withEntity(this);
    }

    public void sendSystemMessage(Component message) {
        server.console("[" + getScoreboardName() + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        server.console("[" + getScoreboardName() + (actionBar ? " action bar] " : "] ") + message.getString());
    }

    public void awardStat(Stat<?> stat) {
        stats.increment(stat, 1);
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    /** Turns it to look from its eyes at the target. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double dx = target.x - getX();
        double dy = target.y - getEyeY();
        double dz = target.z - getZ();
        // The anchor argument is ignored and the look is always taken from the eyes, and the yaw
        // is not wrapped to -180..180 as Minecraft's lookAt wraps it. For example, a target at dx
        // -1, dz -0.0001 gives atan2 near -180, so the yaw becomes about -270.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        setYHeadRot(getYRot());
    }

    /** The first non-air block along the look, within reach; a miss past it. */
    public HitResult pick(double reach, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition();
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        Vec3 dir = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        // This stub steps 0.05 blocks at a time and counts any non-air block as a full cube,
        // ignoring partialTick. Minecraft's pick traces the ray exactly against block shapes, so
        // thin or partial blocks can be hit here where the game would miss them, or the reverse.
        for (double d = 0; d <= reach; d += 0.05) {
            Vec3 at = eye.add(dir.scale(d));
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(at);
            BlockState state = level().getBlockState(pos);
            if (!state.isAir() && (fluids || state.getFluidState().isEmpty() || !state.getFluidState().createLegacyBlock().equals(state))) {
                return new BlockHitResult(pos, false);
            }
        }
        return new BlockHitResult(net.minecraft.core.BlockPos.containing(eye.add(dir.scale(reach))), true);
    }
}
