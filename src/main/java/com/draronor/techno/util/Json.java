/*
 * Reads and writes the mod's JSON files under its own folder in the Fabric config directory.
 * Writes are staged to a sibling temp file and then moved over the target.
 */
package com.draronor.techno.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/** Atomic JSON file I/O. */
public final class Json {
    private Json() {}

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("draronor_techno");
    }

    public static Path showFile() {
        return configDir().resolve("show.json");
    }

    public static String read(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * The temp file is the target name plus .tmp in the same folder, so the move stays on one
     * filesystem. When the atomic move succeeds, readers see either the old content or the new,
     * never a partial file.
     */
    public static void write(Path target, String json) throws IOException {
        Path parent = target.getParent();
        if (parent != null) Files.createDirectories(parent);
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(tmp, json, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Fall back when the filesystem cannot do an atomic rename.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
