/*
 * The mod's client side played in the stand-in game: the flash and live hotkeys, sneak-right-click
 * on a fixture, the two HUD layers (live line, flash dazzle), the block-entity renderers and the
 * block tints.
 */
package com.draronor.techno;

import static org.junit.jupiter.api.Assertions.*;

import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.block.LightBlock;

import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import standin.Game;

class ClientTest extends InGame {
    /**
     * The ramp stands at 0 64 3, one block south of the light that LIGHT places at 0 64 2.
     */
    private static final String RAMP = "place draronor_techno:flash_ramp 0 64 3";

    @Test
    void manualFlashKeyFiresTheRamps() {
        run(RAMP);
        run("press manual_flash");
        // The press is read on the next tick, whose output carries the overlay line for a single
        // flash.
        assertTrue(run("tick").contains("[overlay] FLASH x1"));
        assertTrue(state(0, 64, 3).getValue(FlashRampBlock.LIT));
    }

    @Test
    void altOneTriggersSlotOneAndOneAloneDoesNothing() {
        run(LIGHT);
        run("press slot_1");
        // Two ticks give the bare key time to act, so the still unlit light shows that slot_1
        // without alt is ignored.
        run("tick 2");
        assertFalse(state(0, 64, 2).getValue(LightBlock.LIT));
        run("press slot_1 alt");
        run("tick 2");
        assertTrue(state(0, 64, 2).getValue(LightBlock.LIT));
    }

    @Test
    void sneakRightClickAppliesTheActiveSlotToTheFixture() {
        run(LIGHT);
        run("sneak on");
        // Sneaking makes the use a client-side FAIL, so no fixture screen opens and the active
        // slot is applied to this light instead.
        assertTrue(run("use 0 64 2").contains("FAIL cote client"));
        run("tick");
        assertNull(game.minecraft().screen);
        // The first light placed gets id 1, hence the slot target "light:1".
        assertEquals("light:1", data().live.slots.get(0).target);
        assertTrue(state(0, 64, 2).getValue(LightBlock.LIT));
    }

    @Test
    void hudShowsTheLiveLine() {
        String hud = run("hud");
        // The live line is drawn at 10, 309 on the 640 by 360 screen that the dazzle rectangle
        // below also covers.
        assertTrue(hud.contains("live_hud: texte 10 309 #FF00E5FF \"LIVE  S1  Ping-pong  Groupe A"), hud);
        assertTrue(hud.contains("\"Alt+I : cibler un ID   Alt+1..Alt+8 : slots   Ctrl+A : groupes\""), hud);
    }

    @Test
    void flashBurstFacingTheCameraPaintsTheDazzle() {
        // Yaw 0 faces south, toward the ramp at 0 64 3, so its flash is in view.
        run("tp 0.5 64 0 0 0");
        run(RAMP);
        // A second ramp on a wall, facing side-on to the player's view when turned north.
        run("place minecraft:stone -1 64 -3");
        run("place draronor_techno:flash_ramp 0 64 -3 east");
        run("press manual_flash");
        run("tick 3");
        // Any alpha byte passes; only a white rectangle covering the whole screen is required.
        assertTrue(Pattern.compile("flash_dazzle: rectangle 0 0 640 360 #[0-9A-F]{2}FFFFFF").matcher(run("hud")).find());
        // Turned north with yaw 180, the first ramp is behind the player and the east-facing one
        // is side-on, so no dazzle is drawn.
        run("tp 0.5 64 0 180 0");
        assertTrue(run("hud").contains("flash_dazzle: rien"));
    }

    @Test
    void eachRendererSubmitsGeometryForALitFixture() throws IOException {
        game.quit(); // pools on
        Files.createDirectories(showFile().getParent());
        // The show file is written while the game is down, so the restarted game reads POOL
        // lighting at start.
        Files.writeString(showFile(), "{\"version\":6,\"lightingMode\":\"POOL\"}");
        game = Game.start(config);
        String[] kinds = {"light", "laser", "beam", "moving_head", "flash_ramp", "wash_light"};
        String[] renderers = {"LightPoolBlock", "LaserBeam", "BeamProjector", "MovingHeadBeam", "FlashPoolBlock", "AddonBeam"};
        // The three arrays share an index, which is also the x coordinate each kind is placed at.
        int[] submissions = {1, 2, 1, 2, 1, 2};
        for (int i = 0; i < kinds.length; i++) run("place draronor_techno:" + kinds[i] + " " + i + " 64 4");
        run("place minecraft:stone 0 67 4"); // the light aims up: a ceiling for its pool
        run("/techno test");
        run("press manual_flash");
        run("tick 2");
        for (int i = 0; i < kinds.length; i++) {
            String out = run("render " + i + " 64 4");
            assertTrue(out.contains(" par " + renderers[i] + "Renderer: " + submissions[i] + " soumission(s)"), out);
            // A submission can still count with no geometry, so this check rules out a renderer
            // that submits zero vertices.
            assertFalse(out.contains(": 0 sommet"), out);
        }
        run("place draronor_techno:beacon 20 64 20"); // faces north; its beam and its floor pool turn together
        run("tick");
        // Each match captures the x and z of one box's two corners, skipping y; the loop below
        // reads the first two boxes in the output.
        Matcher box = Pattern.compile("de \\((\\S+) \\S+ (\\S+)\\) a \\((\\S+) \\S+ (\\S+)\\)").matcher(run("render 20 64 20"));
        double[] centre = new double[4];
        for (int i = 0; i < 4; i += 2) {
            assertTrue(box.find());
            // Averaging the corners and subtracting 0.5 gives a box's horizontal offset from the
            // block centre; a box from 0.2 to 0.8 in x and -6 to 0 in z gives (0, -3.5).
            centre[i] = (Double.parseDouble(box.group(1)) + Double.parseDouble(box.group(3))) / 2 - 0.5;
            centre[i + 1] = (Double.parseDouble(box.group(2)) + Double.parseDouble(box.group(4))) / 2 - 0.5;
        }
        // A positive dot product means both offsets point into the same half of the plane; (0,
        // -3.5) and (0, -8) give 28.
        assertTrue(centre[0] * centre[2] + centre[1] * centre[3] > 0, "the pool lies where the beacon's beam points");
    }

    @Test
    void tintGivesTheColourOfTheColorIndex() {
        run(LIGHT);
        run("place draronor_techno:laser 1 64 2");
        // Flag 3 makes setBlock notify neighbours and send the change to clients, so one tick
        // later the tint reads COLOR 4.
        game.server().getLevel(Level.OVERWORLD).setBlock(new BlockPos(0, 64, 2), state(0, 64, 2).setValue(LightBlock.COLOR, 4), 3);
        run("tick");
        assertTrue(run("tint 0 64 2").contains("teinte 0 #FFFED83D"));
        // The laser is left untouched and tints differently from the recoloured light.
        assertTrue(run("tint 1 64 2").contains("teinte 0 #FFB02E26"));
    }
}
