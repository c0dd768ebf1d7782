/*
 * Keeps the set of players who turned Veinminer off in overworld saved data; every static accessor
 * goes through get, which loads or creates that one instance, and setEnabled marks it dirty so the
 * change is written with the world.
 */
package io.github.evmefen.veinminer.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Which players have Veinminer turned off (per world), stored in a world saved-data file.
 * The on state is the absence of the uuid.
 */
public final class Players extends SavedData {

    /**
     * The set is saved as a list copy; a file without an "off" field decodes to an empty list.
     */
    private static final Codec<Players> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.listOf().optionalFieldOf("off", List.of()).forGetter(d -> List.copyOf(d.off))
    ).apply(i, Players::new));
    private static final SavedDataType<Players> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("veinminer", "players"),
                    () -> new Players(List.of()), CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    /**
     * A HashSet, so duplicate uuids in a loaded list collapse to one entry.
     */
    private final Set<UUID> off = new HashSet<>();

    private Players(List<UUID> off) {
        this.off.addAll(off);
    }

    public static SavedDataType<Players> type() {
        return TYPE;
    }

    /**
     * computeIfAbsent creates empty data on first access, so even a read through enabled creates
     * it.
     */
    private static Players get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean contains(UUID id) {
        return off.contains(id);
    }

    public static boolean enabled(ServerPlayer player) {
        return enabled(player.level().getServer(), player.getUUID());
    }

    public static boolean enabled(MinecraftServer server, UUID id) {
        return !get(server).off.contains(id);
    }

    public static void setEnabled(MinecraftServer server, UUID id, boolean enabled) {
        Players data = get(server);
        // remove and add return true only when the set changed, so disabling an already-off player
        // leaves the data clean.
        if (enabled ? data.off.remove(id) : data.off.add(id)) {
            data.setDirty();
        }
    }

    /** Flips a player's flag and returns the new state. */
    public static boolean toggle(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Reads the current state and stores its opposite, so a player who is on ends up off.
        boolean on = !enabled(server, player.getUUID());
        setEnabled(server, player.getUUID(), on);
        return on;
    }
}
