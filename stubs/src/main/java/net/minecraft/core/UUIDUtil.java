// Stand-in for Minecraft's UUIDUtil: the uuid codec, as text.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.UUID;

public final class UUIDUtil {
    /**
     * Text here; the game's CODEC writes four ints.
     */
    public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {
    }
}
