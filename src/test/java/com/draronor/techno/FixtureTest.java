/*
 * Fixtures in the stand-in game: placing each kind registers it in the show document and breaking
 * it forgets it and drops its block entity (a fallen one waits for a prune); a rainbow light set
 * in show.json flashes on the beat in changing colours; a lit light places light nodes; the
 * creative tab lists the fixtures.
 */
package com.draronor.techno;

import static org.junit.jupiter.api.Assertions.*;

import com.draronor.techno.block.LightBlock;
import com.draronor.techno.show.ShowData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

import standin.Game;

class FixtureTest extends InGame {
    /**
     * Each kind's index is also its x coordinate, so wash_light lands at 8 and led_strip at 9, the
     * x values checked below.
     */
    private static final String[] KINDS = {"light", "speaker", "laser", "beam", "moving_head", "moving_head_up",
            "moving_head_down", "flash_ramp", "wash_light", "led_strip"};

    /**
     * The three head kinds share movingHeads and the wash, strip and wall lights share addons, so
     * eleven placements fill seven lists.
     */
    private List<Integer> counts() {
        ShowData d = data();
        return List.of(d.lights.size(), d.speakers.size(), d.lasers.size(), d.beams.size(), d.movingHeads.size(),
                d.flashes.size(), d.addons.size());
    }

    @Test
    void placingRegistersEachFixtureAndBreakingForgetsIt() {
        for (int i = 0; i < KINDS.length; i++) run("place draronor_techno:" + KINDS[i] + " " + i + " 64 2");
        run("place minecraft:stone 20 64 2");
        // A wall light placed with no facing is refused; facing east, it hangs on the stone at 20
        // 64 2.
        assertTrue(run("place draronor_techno:wall_light 21 64 2").contains("Pose refusee"));
        run("place draronor_techno:wall_light 21 64 2 east");
        // Each 3 comes from three kinds sharing one list: the three moving-head kinds, and the
        // wash light, LED strip and wall light.
        assertEquals(List.of(1, 1, 1, 1, 3, 1, 3), counts());
        // Mounts follow placement order: plain head, then up, then down.
        assertEquals(List.of("CENTER", "UP", "DOWN"), data().movingHeads.stream().map(h -> h.mount).toList());
        assertEquals(List.of("wash_light", "led_strip", "wall_light"), data().addons.stream().map(a -> a.type).toList());
        assertEquals(List.of(8, 9, 21), data().addons.stream().map(a -> a.x).toList());
        for (int i = 0; i < KINDS.length; i++) run("break " + i + " 64 2");
        // Breaking the stone is what brings down the wall light at 21.
        run("break 20 64 2");
        assertTrue(state(21, 64, 2).isAir(), "the wall light falls with its wall");
        for (int x : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 21}) {
            assertNull(game.server().getLevel(Level.OVERWORLD).getBlockEntity(new BlockPos(x, 64, 2)), "entity left at " + x);
        }
        // The wall light fell with its wall instead of being broken, so its addon entry stays
        // until /techno prune removes it.
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 1), counts(), "a fallen block stays listed until a prune");
        run("/techno prune");
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0), counts());
    }

    @Test
    void aLitWashLightLightsTheNodesAroundIt() throws IOException {
        run("place draronor_techno:wash_light 0 64 2");
        run("tick 10");
        // 12 blocks away within a radius of 40: round(15 × (1 - 0.5 × 144 / 1600)) = 14.
        assertEquals(14, state(0, 76, 2).getLightEmission());
        // 45 small wash lights: the grids, two built every fifth tick, reach the last one too
        game.quit();
        // Forty-five wash lights, 24 blocks apart with radius 12 and ids from 1, are written to
        // show.json while the game is down.
        StringBuilder addons = new StringBuilder();
        for (int i = 0; i < 45; i++) {
            addons.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"type\":\"wash_light\",\"x\":")
                    .append(24 * i).append(",\"y\":64,\"z\":2,\"lightRadius\":12}");
        }
        Files.writeString(showFile(), "{\"version\":6,\"addons\":[" + addons + "]}");
        game = Game.start(config);
        for (int i = 0; i < 45; i++) run("place draronor_techno:wash_light " + 24 * i + " 64 2");
        // 300 ticks leave room for the grids to be built out to the last light at x 1056.
        run("tick 300");
        // With radius 12, a node 12 blocks up gets round(15 × (1 − 0.5 × 144 / 144)) = round(7.5)
        // = 8.
        assertEquals(8, state(24 * 44, 76, 2).getLightEmission());
    }

    @Test
    void creativeTabListsItsItemsInOrder() {
        game.quit();
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Start-up output goes into a buffer so the creative tab line can be searched; the finally
        // restores System.out even if the start fails.
        System.setOut(new PrintStream(seen, true));
        try {
            game = Game.start(config);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("22 objets, icone 1 draronor_techno:laptop: draronor_techno:laptop, "
                + "draronor_techno:light, draronor_techno:speaker, "), seen.toString());
    }

    @Test
    void rainbowLightFlashesOnTheBeatInChangingColours() throws IOException {
        game.quit();
        Files.createDirectories(showFile().getParent());
        // A rainbow light with id 1 is declared at 220 BPM, at the spot where LIGHT then places
        // the block.
        Files.writeString(showFile(), """
            {"version":6,"mode":"BPM","bpm":220,"lights":[{"id":1,"x":0,"y":64,"z":2,"rainbow":true}]}""");
        game = Game.start(config);
        run(LIGHT);
        List<BlockState> seen = watch(120);
        // 120 ticks, six seconds at 20 ticks a second, hold 22 beats at 220 BPM, so at least 20
        // off-to-on flashes are expected.
        assertTrue(flashes(seen) >= 20);
        // Only lit states are counted, and among them at least three different colour indices must
        // appear.
        assertTrue(seen.stream().filter(s -> s.getValue(LightBlock.LIT)).map(s -> s.getValue(LightBlock.COLOR)).distinct().count() >= 3);
    }
}
