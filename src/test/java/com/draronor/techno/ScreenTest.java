/*
 * The mod's screens played in the stand-in game: the desk and its JSON tab, the device screen of
 * each fixture kind, the LIVE panel, the pattern builder and the ID target screen, each checked by
 * what it changes in the show or the blocks and by what it draws, with one refused mistake where
 * the code checks it; a desk closed from afar stays closed, a pattern let go leaves a switched-off
 * light off. The desk guards reopening a position for 800 ms across games in one JVM, so
 * each test opens its screens at positions of its own.
 */
package com.draronor.techno;

import static org.junit.jupiter.api.Assertions.*;

import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.client.screen.DeskScreen;
import com.draronor.techno.client.screen.DeviceScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.MultiLineEditBox;

import org.junit.jupiter.api.Test;

class ScreenTest extends InGame {
    /**
     * Returns the text dump of the current screen that the console's screen line gives.
     */
    private String drawn() { return run("screen"); }

    /**
     * The laptop goes at x 64 3, so each caller opens a desk at a position no other test uses,
     * clear of the reopen guard.
     */
    private void openLive(int x) {
        run("place draronor_techno:laptop " + x + " 64 3");
        run("use " + x + " 64 3");
        run("click LIVE");
        run("tick");
    }

    @Test
    void deskButtonChangesTheBpmForAnOperatorNearby() {
        run("place draronor_techno:laptop 0 64 3");
        run("op 0");
        // At op level 0 the desk answers with the operators-only message and opens nothing.
        assertTrue(run("use 0 64 3").contains("Console techno reservee aux operateurs"));
        assertNull(game.minecraft().screen);
        run("op 4");
        run("use 0 64 3");
        assertInstanceOf(DeskScreen.class, game.minecraft().screen);
        run("click AUD.");
        run("tick");
        // From the default of 128, one press gives 128 + 5 = 133.
        run("click BPM +5");
        run("tick 10");
        assertEquals(133, data().bpm);
        assertTrue(drawn().contains("BPM config 133"));
        // At 0 64 20 the player is 17 blocks from the laptop at 0 64 3, and the next press is
        // refused with the BPM unchanged.
        run("tp 0 64 20");
        run("click BPM +5");
        run("tick 10");
        assertEquals(133, data().bpm);
        assertTrue(drawn().contains("Trop loin de la console"));
        run("key escape");
        // The 1000 ms wait outlasts the 800 ms reopen guard, so a screen that is still null shows
        // the session really ended.
        run("wait 1000");
        run("tick 20");
        assertNull(game.minecraft().screen, "a close from afar ends the desk session");
    }

    /**
     * The value supplier reads the show field that the named button should change, so the test can
     * compare it before and after one click.
     */
    private record Kind(String block, String title, String button, Supplier<Object> value) {}

    @Test
    void eachFixtureScreenButtonChangesItsFixture() {
        List<Kind> kinds = List.of(
                new Kind("light", "LUMIERE", "Couleur", () -> data().lights.get(0).color),
                new Kind("speaker", "ENCEINTE", "+ Volume zone", () -> data().speakers.get(0).volume),
                new Kind("laser", "LASER", "Groupe", () -> data().lasers.get(0).group),
                new Kind("moving_head", "TETE MOBILE", "On / Off", () -> data().movingHeads.get(0).enabled),
                new Kind("beam", "PROJECTEUR", "Bas / envers", () -> data().beams.get(0).facing),
                new Kind("flash_ramp", "FLASH MURAL", "+ Grp", () -> data().flashes.get(0).group),
                new Kind("wash_light", "ACCESSOIRE", "Couleur", () -> data().addons.get(0).color));
        for (int i = 0; i < kinds.size(); i++) {
            Kind k = kinds.get(i);
            // Kind i goes at x i, z 4, which puts the light at 0 64 4.
            run("place draronor_techno:" + k.block + " " + i + " 64 4");
            run("use " + i + " 64 4");
            assertInstanceOf(DeviceScreen.class, game.minecraft().screen, k.block);
            assertTrue(drawn().contains("DRARONOR // " + k.title), k.block);
            Object before = k.value.get();
            run("click " + k.button);
            run("tick");
            // A button that leaves its field unchanged fails the test, with the block name as the
            // message.
            assertNotEquals(before, k.value.get(), k.block);
            run("key escape");
        }
        // The light's Couleur click also reaches its block state, setting COLOR to 1.
        assertEquals(1, state(0, 64, 4).getValue(LightBlock.COLOR));
        // The beacon is the second addon after the wash light at x 6, hence addons.get(1) below.
        run("place draronor_techno:beacon 7 64 4"); // a turning kind: its speed buttons sit beside Fermer
        run("use 7 64 4");
        run("click Fermer");
        assertNull(game.minecraft().screen);
        assertEquals(6, data().addons.get(1).speed);
    }

    @Test
    void jsonTabImportsEditedJsonAndRefusesAMalformedOne() {
        run("place draronor_techno:laptop 1 64 3");
        run("use 1 64 3");
        run("click JSON");
        run("tick");
        // The JSON editor is found by its type among the screen's widgets.
        MultiLineEditBox editor = (MultiLineEditBox) game.minecraft().screen.widgets().stream()
                .filter(w -> w instanceof MultiLineEditBox).findFirst().orElseThrow();
        // The clipboard gets the editor text with the BPM changed from 128 to 90; Coller pastes it
        // and Importer sends it.
        game.minecraft().keyboardHandler.setClipboard(editor.getValue().replace("\"bpm\": 128", "\"bpm\": 90"));
        run("click Coller");
        run("click Importer");
        run("tick");
        assertEquals(90, data().bpm);
        run("wait 2600"); // the desk's own "Import en cours..." hint hides the server status for 2.5 s
        assertTrue(drawn().contains("\"Import OK: 0 lumieres"));
        // A lone "{" is refused: the BPM stays at 90 while the editor keeps the pasted text.
        game.minecraft().keyboardHandler.setClipboard("{");
        run("click Coller");
        run("click Importer");
        run("tick");
        assertEquals(90, data().bpm);
        assertEquals("{", editor.getValue());
        run("wait 2600");
        assertTrue(drawn().contains("\"ERREUR import"));
    }

    @Test
    void liveSlotLightsItsTarget() {
        run(LIGHT);
        openLive(2);
        assertFalse(state(0, 64, 2).getValue(LightBlock.LIT));
        // The click lands on a slot button; activeSlot 4 counts from zero and is shown as "SLOT
        // 5/8".
        run("mouse 150 150 1");
        run("tick");
        assertEquals(4, data().live.activeSlot);
        assertTrue(state(0, 64, 2).getValue(LightBlock.LIT));
        assertTrue(drawn().contains("SLOT 5/8  Flash tous"));
    }

    /**
     * Clicks the name field, erases up to eight characters of the current name and types the new
     * one.
     */
    private void name(String name) {
        run("mouse 125 70");
        for (int i = 0; i < 8; i++) run("key backspace");
        run("type " + name);
    }

    @Test
    void patternBuilderSavesAPatternTheLivePanelLists() {
        run("place draronor_techno:wash_light 3 64 5");
        run("use 3 64 5");
        // The wash light is switched off first, which sets up the final check that it is still off
        // once the pattern lets go.
        run("click On / Off");
        run("tick");
        run("key escape");
        openLive(3);
        run("click PATTERNS");
        run("tick");
        run("click EDITEUR");
        name("Strobe");
        run("click Enregistrer");
        run("tick");
        // Strobe is refused as the name of a built-in effect, and no pattern is saved.
        assertTrue(drawn().contains("Nom reserve par un effet integre : Strobe"));
        assertTrue(data().live.patterns.isEmpty());
        name("Montee");
        run("click Enregistrer");
        run("click Fermer");
        run("tick 10");
        assertEquals(List.of("Montee"), data().live.patterns.stream().map(p -> p.name).toList());
        // The saved pattern is listed in the live panel as a button whose label starts with two
        // spaces.
        assertTrue(drawn().contains("widget Button \"  Montee\""));
        run("click Montee");
        run("tick 10");
        run("click STOP");
        run("tick 10");
        assertFalse(state(3, 64, 5).getValue(AddonLightBlock.LIT), "a switched-off light stays off when the pattern lets go");
    }

    @Test
    void idScreenAppliesTheActiveSlotToATypedLight() {
        run(LIGHT);
        run("place draronor_techno:light 1 64 2");
        // Alt with the id_mode key, then enter, brings up IdTargetScreen; typing 2 and enter aims
        // the active slot at the second light placed, at 1 64 2.
        run("press id_mode alt");
        run("tick");
        assertTrue(run("key enter").contains("ecran IdTargetScreen"));
        run("key 2");
        run("key enter");
        assertNull(game.minecraft().screen);
        run("tick");
        assertFalse(state(0, 64, 2).getValue(LightBlock.LIT));
        // Only the typed light turns on; the light with id 1 stays dark.
        assertTrue(state(1, 64, 2).getValue(LightBlock.LIT));
    }
}
