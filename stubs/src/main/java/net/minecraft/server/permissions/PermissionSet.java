/* Stand-in for Minecraft's PermissionSet: the rights a player holds. */
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
