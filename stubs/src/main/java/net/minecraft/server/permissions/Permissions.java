/* Stand-in for Minecraft's Permissions: the gamemaster command right (level 2). */
package net.minecraft.server.permissions;

public final class Permissions {
    private Permissions() {}

    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);
}
