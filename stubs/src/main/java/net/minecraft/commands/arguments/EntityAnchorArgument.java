// Stand-in for Minecraft's EntityAnchorArgument: the part of an entity a look is taken from.
package net.minecraft.commands.arguments;

public final class EntityAnchorArgument {
    private EntityAnchorArgument() {
    }

    public enum Anchor {
        /**
         * Only EYES here; the game also has FEET.
         */
        EYES
    }
}
