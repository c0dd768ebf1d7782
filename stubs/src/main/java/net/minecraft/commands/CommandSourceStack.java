// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with which permission,
// and where its feedback goes. Each with* returns a changed copy.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final int permission;
    private final @Nullable Entity entity;
    private final Consumer<String> output;
    private final boolean silent;
    private final CommandResultCallback callback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation, int permission,
                              @Nullable Entity entity, Consumer<String> output, boolean silent, CommandResultCallback callback) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.permission = permission;
        this.entity = entity;
        this.output = output;
        this.silent = silent;
        this.callback = callback;
    }

    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(server, l, position, rotation, permission, entity, output, silent, callback);
    }

    public CommandSourceStack withPosition(Vec3 p) {
        return new CommandSourceStack(server, level, p, rotation, permission, entity, output, silent, callback);
    }

    public CommandSourceStack withRotation(Vec2 r) {
        return new CommandSourceStack(server, level, position, r, permission, entity, output, silent, callback);
    }

    public CommandSourceStack withPermission(PermissionSet p) {
        return new CommandSourceStack(server, level, position, rotation, p.level(), entity, output, silent, callback);
    }

    public CommandSourceStack withEntity(Entity e) {
        // Unlike the game, where taking on an entity keeps the source's position, rotation and
        // permission (as /execute as does), this stub also moves the source to the entity's
        // position and rotation and, for a player, uses that player's own permission.
        int perm = e instanceof ServerPlayer sp ? server.getProfilePermissions(sp) : permission;
        return new CommandSourceStack(server, level, e.position(), new Vec2(e.getXRot(), e.getYRot()), perm, e, output, silent, callback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, rotation, permission, entity, output, true, callback);
    }

    public CommandSourceStack withCallback(CommandResultCallback c) {
        return new CommandSourceStack(server, level, position, rotation, permission, entity, output, silent, c);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    public CommandResultCallback callback() {
        return callback;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored here; in the game, a true value also tells the
        // other operators of the result.
        if (!silent) output.accept(message.get().getString());
    }

    public void sendFailure(Component message) {
        if (!silent) output.accept(message.getString());
    }
}
