// Stand-in for Minecraft's PermissionSet: what a command source may do, as a level 0-4.
package net.minecraft.server.permissions;

public interface PermissionSet {
    int level();
}
