/*
 * The /techno subcommands played in the stand-in game: each one's effect on the show, the file,
 * the inventory or the lights, and the refusal of one mistake where the command checks it.
 */
package com.draronor.techno;

import static org.junit.jupiter.api.Assertions.*;

import com.draronor.techno.block.LightBlock;
import com.draronor.techno.server.TechnoServer;
import com.draronor.techno.show.ShowData;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * The helpers run, data, state, watch, flashes, showFile, game and LIGHT are inherited from
 * InGame, and each test starts from whatever state InGame sets up.
 */
class TechnoCommandTest extends InGame {
    /**
     * Counts occupied inventory slots rather than items, so a stack of four lights counts as one.
     */
    private long stacks() {
        return game.player().getInventory().getItems().stream().filter(s -> !s.isEmpty()).count();
    }

    @Test
    void kitGivesOneOfEachFixtureToAPlayerOnly() {
        // Run from the console, the kit is refused with the "player required" reply before
        // anything is handed out, which is why the slot count is still 0 just after.
        assertTrue(run("console /techno kit").contains("joueur requis"));
        assertEquals(0, stacks());
        assertTrue(run("/techno kit").contains("1 de chaque accessoire (13)"));
        // The reply speaks of 13 fixtures while 22 slots end up occupied, and both figures are
        // pinned as the code produces them.
        assertEquals(22, stacks());
        String inv = run("inv");
        // Entries with a leading count also check the stack size, for example four lights; entries
        // without one only check that the item is there.
        for (String item : new String[] {"1 draronor_techno:laptop", "4 draronor_techno:light", "2 draronor_techno:speaker",
                "draronor_techno:moving_head_down", "draronor_techno:flash_ramp", "draronor_techno:exit_light"}) {
            assertTrue(inv.contains(item), item);
        }
    }

    @Test
    void nonOperatorsAreRefused() {
        // At op level 0 the requires predicate hides the techno node, and the dispatcher treats a
        // hidden node as absent, so the reply is the unknown-command error rather than a
        // permission message.
        run("op 0");
        assertTrue(run("/techno mode bpm").contains("[erreur] Commande inconnue"));
        // The refused command leaves the default mode AUDIO in place.
        assertEquals("AUDIO", data().mode);
        run("op 2");
        run("/techno mode bpm");
        assertEquals("BPM", data().mode);
    }

    @Test
    void statusReportsCountsAndSettings() {
        // LIGHT places the light that later tests read back at 0 64 2.
        run(LIGHT);
        run("place draronor_techno:laser 1 64 2");
        run("/techno bpm 150");
        String out = run("/techno status");
        assertTrue(out.contains("Lumieres: 1 | Enceintes: 0 | Lasers: 1 | Tetes: 0"), out);
        assertTrue(out.contains("Mode: AUDIO | BPM: 150"), out);
        // The status line names the same path that showFile() returns.
        assertTrue(out.contains("JSON: " + showFile()), out);
    }

    @Test
    void modeBpmLetsTheBeatDriveTheLights() {
        run(LIGHT);
        // In the default AUDIO mode, 40 ticks pass here with no flash at all.
        assertEquals(0, flashes(watch(40)));
        // An unknown mode word gets the usage reply and leaves the mode untouched.
        assertTrue(run("/techno mode xyz").contains("Mode: audio ou bpm"));
        assertEquals("AUDIO", data().mode);
        run("/techno mode bpm");
        assertEquals("BPM", data().mode);
        // At the default 128 BPM, 40 ticks (2 s at 20 ticks per second) hold about four beats, so
        // at least 2 leaves slack for timing.
        assertTrue(flashes(watch(40)) >= 2);
    }

    @Test
    void bpmSetsTheKickRate() {
        run(LIGHT);
        run("/techno mode bpm");
        // 30 is refused as out of range, and the stored BPM keeps its default of 128.
        assertTrue(run("/techno bpm 30").contains("hors limites"));
        assertEquals(128, data().bpm);
        run("/techno bpm 60");
        // At 60 BPM a beat falls every 20 ticks, so 40 ticks give exactly 2 flashes.
        assertEquals(2, flashes(watch(40)));
        run("/techno bpm 220");
        // At 220 BPM a beat falls every 1200/220 ≈ 5.45 ticks, and 40 / 5.45 ≈ 7.3, which gives 7
        // flashes.
        assertEquals(7, flashes(watch(40)));
    }

    @Test
    void sourceSwitchesBetweenServerAndDj() {
        // "mic" is rejected with the server-or-dj usage, and SERVER stays.
        assertTrue(run("/techno source mic").contains("Source: server ou dj"));
        assertEquals("SERVER", data().audio.source);
        run("/techno source dj");
        // The word "dj" is stored as CLIENT, and choosing it also turns capture on.
        assertEquals("CLIENT", data().audio.source);
        assertTrue(data().audio.enabled);
        assertEquals("DJ (client)", TechnoServer.getAudio().currentDevice());
        run("/techno source server");
        assertEquals("SERVER", data().audio.source);
        assertEquals("Loopback (stand-in)", TechnoServer.getAudio().currentDevice());
    }

    @Test
    void audioPicksTheDeviceAndTurnsCaptureOnAndOff() {
        // An unknown action word answers with the list of accepted actions.
        assertTrue(run("/techno audio loud").contains("audio on|off|next|prev|status"));
        run("/techno audio next");
        assertEquals("Loopback (stand-in)", data().audio.device);
        // prev ends on the same device name as next did.
        assertTrue(run("/techno audio prev").contains("[chat] Peripherique: Loopback (stand-in)"));
        assertEquals("Loopback (stand-in)", data().audio.device);
        run("/techno audio on");
        assertTrue(data().audio.enabled);
        // A tick runs between switching capture and reading status, so status reports the state
        // after the change.
        run("tick");
        assertTrue(run("/techno audio status").contains("Peripherique: Loopback (stand-in)"));
        run("/techno audio off");
        assertFalse(data().audio.enabled);
        run("tick");
        // After off and one tick, status reports the stopped state.
        assertTrue(run("/techno audio status").contains("Etat: Arrete"));
    }

    @Test
    void testKickFlashesTheLightsAndResetSwitchesThemOff() {
        run(LIGHT);
        // The test kick lights the lamp only once a tick has run, which is why LIT is read after
        // "tick".
        run("/techno test");
        run("tick");
        assertTrue(state(0, 64, 2).getValue(LightBlock.LIT));
        // Reset switches LIT off immediately, with no tick in between.
        assertTrue(run("/techno reset").contains("Toutes les lumieres sont eteintes"));
        assertFalse(state(0, 64, 2).getValue(LightBlock.LIT));
    }

    @Test
    void exportWritesTheShowFile() throws IOException {
        run("/techno bpm 150");
        // Changing the BPM does not rewrite the file, which still holds 128 until export.
        assertEquals(128, ShowData.fromJson(Files.readString(showFile())).bpm);
        assertTrue(run("/techno export").contains("JSON exporte: " + showFile()));
        assertEquals(150, ShowData.fromJson(Files.readString(showFile())).bpm);
    }

    @Test
    void reloadReadsTheEditedFileBackOntoTheBlocks() throws IOException {
        run(LIGHT);
        run("/techno export");
        String json = Files.readString(showFile());
        // The replacements rely on the exported spacing "key": value; if the export format
        // changed, nothing would be replaced and the assertions below would fail.
        Files.writeString(showFile(), json.replace("\"bpm\": 128", "\"bpm\": 90").replace("\"aimYaw\": 0", "\"aimYaw\": 4"));
        assertTrue(run("/techno reload").contains("JSON recharge: 1 lumieres"));
        assertEquals(90, data().bpm);
        assertEquals(4, state(0, 64, 2).getValue(LightBlock.YAW));
        Files.writeString(showFile(), "{");
        // A truncated file makes reload report an error, and the BPM already loaded (90) is kept.
        assertTrue(run("/techno reload").contains("ERREUR reload"));
        assertEquals(90, data().bpm);
    }

    @Test
    void pruneDropsEntriesWhoseBlockIsGone() throws IOException {
        run(LIGHT);
        run("place draronor_techno:light 1 64 2");
        // Flag 3 sets the block with neighbour updates and client sync, replacing the light with
        // stone directly, so the show data still lists 2 lights.
        game.server().getLevel(Level.OVERWORLD).setBlock(new BlockPos(0, 64, 2), Blocks.STONE.defaultBlockState(), 3);
        assertEquals(2, data().lights.size());
        assertTrue(run("/techno prune").contains("Nettoyage: 1 entree(s) supprimee(s)"));
        assertEquals(1, data().lights.size());
        // The entry that survives is the light at x = 1, whose block still exists.
        assertEquals(1, data().lights.get(0).x);
        // Prune also writes the file, so the saved document holds one light as well.
        assertEquals(1, ShowData.fromJson(Files.readString(showFile())).lights.size());
    }
}
