// Stand-in for Minecraft's LevelBasedPermissionSet: the operator levels.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(0), MODERATOR(1), GAMEMASTER(2), ADMIN(3), OWNER(4);

    private final int level;

    LevelBasedPermissionSet(int level) {
        this.level = level;
    }

    @Override
    public int level() {
        return level;
    }
}
