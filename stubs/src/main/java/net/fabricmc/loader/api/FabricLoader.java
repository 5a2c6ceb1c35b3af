/*
 * Stand-in for Fabric Loader's FabricLoader: gives the config directory, run/config under the
 * working folder unless the stand-in game (or a test) sets another one.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path configDir = Path.of("run", "config").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return configDir; }

    public void setConfigDir(Path dir) { configDir = dir.toAbsolutePath(); }
}
