/*
 * Builds the /techno command tree for gamemaster-level operators and routes each subcommand to a
 * private handler. Handlers work on the scene held by SceneStore.get(server) and on the show and
 * audio engines fetched from TechnoServer, which can be null, so handlers that need an engine
 * check it first. Each handler answers in chat and returns 1 on success or 0 on failure, the
 * Brigadier result count. Handlers that change scene data call store.touch() afterwards, while
 * export, reload and prune judge their outcome by whether store.lastError() is non-empty after the
 * operation.
 */
package com.draronor.techno.command;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.TechnoMod;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.ShowEngine;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class TechnoCommand {
    private TechnoCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                 CommandBuildContext ctx,
                                 Commands.CommandSelection sel) {
        // The requires check sits on the root literal, so every subcommand inherits it. The bpm
        // argument is bounded to 40..220, so Brigadier rejects a value such as 30 before the bpm
        // handler runs, while source, mode and audio take a single free word that their handlers
        // validate themselves.
        dispatcher.register(Commands.literal("techno")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("kit").executes(c -> kit(c.getSource())))
                .then(Commands.literal("export").executes(c -> export(c.getSource())))
                .then(Commands.literal("reload").executes(c -> reload(c.getSource())))
                .then(Commands.literal("test").executes(c -> test(c.getSource())))
                .then(Commands.literal("reset").executes(c -> reset(c.getSource())))
                .then(Commands.literal("prune").executes(c -> prune(c.getSource())))
                .then(Commands.literal("status").executes(c -> status(c.getSource())))
                .then(Commands.literal("source")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .executes(c -> source(c.getSource(),
                                        StringArgumentType.getString(c, "mode")))))
                .then(Commands.literal("mode")
                        .then(Commands.argument("mode", StringArgumentType.word())
                                .executes(c -> mode(c.getSource(),
                                        StringArgumentType.getString(c, "mode")))))
                .then(Commands.literal("bpm")
                        .then(Commands.argument("value", IntegerArgumentType.integer(40, 220))
                                .executes(c -> bpm(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "value")))))
                .then(Commands.literal("audio")
                        .then(Commands.argument("action", StringArgumentType.word())
                                .executes(c -> audio(c.getSource(),
                                        StringArgumentType.getString(c, "action"))))));
    }

    private static int kit(CommandSourceStack s) {
        try {
            // getPlayerOrException throws when the command comes from a non-player source such as
            // the console; the catch below turns that, and any other exception in this block, into
            // the "joueur requis" failure.
            net.minecraft.server.level.ServerPlayer player = s.getPlayerOrException();
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.LAPTOP_ITEM));
            for (int i = 0; i < 4; i++) {
                player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.LIGHT_ITEM));
            }
            for (int i = 0; i < 2; i++) {
                player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.SPEAKER_ITEM));
            }
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.LASER_ITEM));
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.BEAM_ITEM));
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.MOVING_HEAD_ITEM));
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.MOVING_HEAD_UP_ITEM));
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.MOVING_HEAD_DOWN_ITEM));
            player.getInventory().add(new net.minecraft.world.item.ItemStack(ModRegistry.FLASH_RAMP_ITEM));
            // One stack per entry in ModRegistry.ADDON_ITEMS, and the message below reports that
            // array's length, so the stated count follows the array.
            for (net.minecraft.world.item.BlockItem addon : ModRegistry.ADDON_ITEMS) {
                player.getInventory().add(new net.minecraft.world.item.ItemStack(addon));
            }
            s.sendSuccess(() -> Component.literal("Kit techno: 1 PC portable, 4 lumieres, "
                    + "2 enceintes, 1 laser, 1 projecteur de faisceau, 3 tetes mobiles "
                    + "(centre/haut/bas), 1 flash mural, 1 de chaque accessoire ("
                    + ModRegistry.ADDON_ITEMS.length + ")"), false);
            return 1;
        } catch (Exception ex) {
            s.sendFailure(Component.literal("Kit techno: joueur requis"));
            return 0;
        }
    }

    private static int export(CommandSourceStack s) {
        SceneStore store = SceneStore.get(s.getServer());
        // save() reports problems through lastError rather than by throwing, so the check right
        // after it decides the outcome; a non-empty lastError is treated as failure.
        store.save();
        if (!store.lastError().isEmpty()) {
            s.sendFailure(Component.literal("ERREUR export: " + store.lastError()));
            return 0;
        }
        s.sendSuccess(() -> Component.literal("JSON exporte: " + store.pathLabel()), false);
        return 1;
    }

    private static int reload(CommandSourceStack s) {
        MinecraftServer server = s.getServer();
        SceneStore store = SceneStore.get(server);
        // A failed disk read stops here, so applyAllLoaded, the show reset and the audio
        // notification are all skipped.
        store.reloadFromDisk();
        if (!store.lastError().isEmpty()) {
            s.sendFailure(Component.literal("ERREUR reload: " + store.lastError()));
            return 0;
        }
        // After a clean read the loaded data is applied, then the show engine resets all fixtures
        // and the audio engine is notified; either engine step is skipped when TechnoServer has
        // none.
        store.applyAllLoaded();
        ShowEngine show = TechnoServer.getShow();
        if (show != null) show.resetAll(server);
        com.draronor.techno.audio.AudioEngine audio = TechnoServer.getAudio();
        if (audio != null) audio.onSceneReloaded();
        // The reply starts with "JSON recharge", a prefix Theme.statusColor maps to its OK color;
        // beams and flashes are not counted here, unlike in status.
        s.sendSuccess(() -> Component.literal("JSON recharge: "
                + store.data().lights.size() + " lumieres, "
                + store.data().speakers.size() + " enceintes, "
                + store.data().lasers.size() + " lasers, "
                + store.data().movingHeads.size() + " tetes mobiles, "
                + store.data().addons.size() + " accessoires"), false);
        return 1;
    }

    private static int test(CommandSourceStack s) {
        // test and reset both need the show engine and fail with "pas pret" when TechnoServer has
        // none; neither touches SceneStore.
        ShowEngine show = TechnoServer.getShow();
        if (show == null) {
            s.sendFailure(Component.literal("Le serveur techno n'est pas pret"));
            return 0;
        }
        show.testAll(s.getServer());
        s.sendSuccess(() -> Component.literal("Kick de test envoye"), false);
        return 1;
    }

    private static int reset(CommandSourceStack source) {
        ShowEngine show = TechnoServer.getShow();
        if (show == null) {
            source.sendFailure(Component.literal("Le serveur techno n'est pas pret"));
            return 0;
        }
        // resetAll is the same call reload makes after applying a freshly loaded scene.
        show.resetAll(source.getServer());
        source.sendSuccess(() -> Component.literal("Toutes les lumieres sont eteintes"), false);
        return 1;
    }

    private static int prune(CommandSourceStack s) {
        SceneStore store = SceneStore.get(s.getServer());
        // The removal count is taken first; if lastError is set afterwards, the message still says
        // the cleanup was done but the handler returns 0.
        int removed = store.prune();
        // Only claim success if the JSON was actually rewritten.
        if (!store.lastError().isEmpty()) {
            s.sendFailure(Component.literal("Nettoyage fait, ECRITURE IMPOSSIBLE: "
                    + store.lastError()));
            return 0;
        }
        s.sendSuccess(() -> Component.literal("Nettoyage: " + removed + " entree(s) supprimee(s)"), false);
        return 1;
    }

    private static int status(CommandSourceStack s) {
        SceneStore store = SceneStore.get(s.getServer());
        // d is read once and captured by the lambdas below, so every line describes the same
        // ShowData object; the audio engine may be null, in which case device and state print as
        // "?".
        ShowData d = store.data();
        com.draronor.techno.audio.AudioEngine audio = TechnoServer.getAudio();
        s.sendSuccess(() -> Component.literal("=== Draronor Techno ==="), false);
        s.sendSuccess(() -> Component.literal("Lumieres: " + d.lights.size()
                + " | Enceintes: " + d.speakers.size()
                + " | Lasers: " + d.lasers.size()
                + " | Tetes: " + d.movingHeads.size()
                + " | Projecteurs: " + d.beams.size()
                + " | Flashs: " + d.flashes.size()
                + " | Accessoires: " + d.addons.size()), false);
        s.sendSuccess(() -> Component.literal("Mode: " + d.mode + " | BPM: " + d.bpm
                + " | Delai lumieres: " + d.audio.lightDelayMs + " ms"), false);
        s.sendSuccess(() -> Component.literal("Rotation patterns: "
                + (d.rotation.enabled ? "ON" : "OFF")
                + " | Groupe " + d.rotation.groupsLabel()
                + " | " + d.rotation.triggerLabel() + " " + d.rotation.everyLabel()
                + " | Couleurs " + (d.rotation.randomColor ? "RGB" : "fixes")), false);
        s.sendSuccess(() -> Component.literal("Source: " + d.audio.source
                + " | Capture: " + (d.audio.enabled ? "ON" : "OFF")
                + " | Peripherique: " + (audio == null ? "?" : audio.currentDevice())
                + " | Etat: " + (audio == null ? "?" : audio.status())), false);
        s.sendSuccess(() -> Component.literal("SVC: "
                + (com.draronor.techno.voice.SvcOutput.available() ? "connecte" : "absent")
                + " | JSON: " + store.pathLabel()), false);
        // A stored error is shown as an extra failure line, yet status always returns 1.
        if (!store.lastError().isEmpty()) {
            s.sendFailure(Component.literal(store.lastError()));
        }
        return 1;
    }

    private static int source(CommandSourceStack s, String mode) {
        // Matching is case-insensitive and uses Locale.ROOT; "dj" and "client" both select CLIENT
        // and "server" selects SERVER, e.g. "Dj" becomes "DJ", client is true and setSource
        // receives "CLIENT".
        String up = mode.toUpperCase(java.util.Locale.ROOT);
        boolean client = up.equals("DJ") || up.equals("CLIENT");
        if (!client && !up.equals("SERVER")) {
            s.sendFailure(Component.literal("Source: server ou dj"));
            return 0;
        }
        // setSource reports false when there is no scene to update, which is answered with "Scene
        // indisponible".
        if (!TechnoServer.setSource(client ? "CLIENT" : "SERVER")) {
            s.sendFailure(Component.literal("Scene indisponible"));
            return 0;
        }
        s.sendSuccess(() -> Component.literal("Source audio: "
                + (client ? "DJ (client)" : "SERVEUR")), false);
        return 1;
    }

    private static int mode(CommandSourceStack s, String mode) {
        // Only AUDIO and BPM pass, and the upper-cased form is what gets stored, so "bpm" is saved
        // as "BPM".
        String up = mode.toUpperCase(java.util.Locale.ROOT);
        if (!up.equals("AUDIO") && !up.equals("BPM")) {
            s.sendFailure(Component.literal("Mode: audio ou bpm"));
            return 0;
        }
        SceneStore store = SceneStore.get(s.getServer());
        store.data().mode = up;
        // touch() follows every direct change to store.data(), here and in bpm and audio; these
        // handlers never call save themselves.
        store.touch();
        s.sendSuccess(() -> Component.literal("Mode: " + up), false);
        return 1;
    }

    private static int bpm(CommandSourceStack s, int bpm) {
        SceneStore store = SceneStore.get(s.getServer());
        // No range check is needed here because the argument type already limits bpm to 40..220.
        store.data().bpm = bpm;
        store.touch();
        s.sendSuccess(() -> Component.literal("BPM: " + bpm), false);
        return 1;
    }

    private static int audio(CommandSourceStack s, String action) {
        SceneStore store = SceneStore.get(s.getServer());
        com.draronor.techno.audio.AudioEngine audio = TechnoServer.getAudio();
        // The action is lower-cased for matching; an unknown action returns 0 from the default
        // branch, so only recognised actions reach the debug log below.
        switch (action.toLowerCase(java.util.Locale.ROOT)) {
            case "on" -> {
                store.data().audio.enabled = true;
                store.touch();
                s.sendSuccess(() -> Component.literal("Capture audio activee"), false);
            }
            case "off" -> {
                store.data().audio.enabled = false;
                store.touch();
                s.sendSuccess(() -> Component.literal("Capture audio coupee"), false);
            }
            // Device cycling needs the audio engine; next steps +1 and prev steps -1, compared
            // ignoring case because action keeps its original case, and touch() runs after cycling
            // as it does after on/off.
            case "next", "prev" -> {
                if (audio == null) {
                    s.sendFailure(Component.literal("Audio non disponible"));
                    return 0;
                }
                audio.cycleDevice(action.equalsIgnoreCase("next") ? 1 : -1);
                store.touch();
                s.sendSuccess(() -> Component.literal("Peripherique: " + audio.currentDevice()), false);
            }
            // status only reads, so it neither touches the store nor requires an engine, printing
            // "?" when none exists.
            case "status" -> s.sendSuccess(() -> Component.literal("Peripherique: "
                    + (audio == null ? "?" : audio.currentDevice())
                    + " | Etat: " + (audio == null ? "?" : audio.status())), false);
            default -> {
                s.sendFailure(Component.literal("audio on|off|next|prev|status"));
                return 0;
            }
        }
        TechnoMod.LOGGER.debug("Audio command: {}", action);
        return 1;
    }
}
