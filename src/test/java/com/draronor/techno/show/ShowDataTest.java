/*
 * Tests of the show document as SceneStore loads, imports and saves it: normalising on load,
 * migration of older versions, stable save and reload, and the malformed or empty inputs.
 */
package com.draronor.techno.show;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonSyntaxException;
import org.junit.jupiter.api.Test;

class ShowDataTest {
    @Test
    void loadsNormalizesAndSavesStably() {
        // Almost every value is out of range or malformed, to show what normalising does on load.
        ShowData data = ShowData.fromJson("""
            {"version":6,"mode":"bpm","bpm":300,"beamTransparency":0.37,"manualFlashStyle":"nope",
             "audio":{"source":" dj ","gain":9,"minIntervalMs":10,"lightDelayMs":137},
             "lights":[null,{"id":2,"group":"c","aimPitch":20,"aimYaw":17}],"lasers":[{"id":1,"range":32}],
             "rotation":null,"fx":null,"live":null,"speakers":null}""");
        // The lowercase "bpm" read in does not survive: the mode comes back as AUDIO.
        assertEquals("AUDIO", data.mode);
        // 300 is brought down to 220, and 0.37 comes back as 0.4.
        assertEquals(220, data.bpm);
        assertEquals(0.4, data.beamTransparency);
        assertEquals("FLASH", data.manualFlashStyle);
        // " dj " is trimmed and stored as CLIENT, the same value the dj command sets.
        assertEquals("CLIENT", data.audio.source);
        // Gain 9 drops to 4, 10 ms rises to 80, and 137 ms becomes 140.
        assertEquals(4.0, data.audio.gain);
        assertEquals(80, data.audio.minIntervalMs);
        assertEquals(140, data.audio.lightDelayMs);
        // The null entry in lights is dropped, leaving only the light with id 2.
        assertEquals(1, data.lights.size());
        LightSpec light = data.lights.get(0);
        assertEquals("C", light.group);
        // Its group is stored in upper case, and yaw 17 comes back as 1.
        assertEquals(1, light.aimYaw);
        assertEquals(20, light.aimPitch); // current files keep their pitch
        assertEquals(32, data.lasers.get(0).range); // and their laser range
        // The sections given as null come back as empty objects.
        assertNotNull(data.rotation);
        assertNotNull(data.fx);
        assertNotNull(data.live);
        assertNotNull(data.speakers);
        // A version 6 file is not flagged as migrated.
        assertFalse(data.migrated());
        String saved = data.toJson(true);
        // Saving, reloading and saving again yields identical text, both pretty-printed and
        // compact.
        assertEquals(saved, ShowData.fromJson(saved).toJson(true));
        assertEquals(data.toJson(false), ShowData.fromJson(saved).toJson(false));
    }

    @Test
    void migratesOldFilesOnce() {
        ShowData v1 = ShowData.fromJson("""
            {"version":1,"audio":{"sensitivity":2.6,"minIntervalMs":180},"lights":[{"id":1,"aimPitch":20}],
             "lasers":[{"id":1,"range":32}],"movingHeads":[{"id":1,"range":18}]}""");
        // From version 1, sensitivity 2.6 becomes 2.0, interval 180 becomes 100, pitch 20 becomes
        // 34, every range becomes 256, and the version moves up to ShowData.VERSION.
        assertTrue(v1.migrated());
        assertEquals(2.0, v1.audio.sensitivity);
        assertEquals(100, v1.audio.minIntervalMs);
        assertEquals(34, v1.lights.get(0).aimPitch);
        assertEquals(256, v1.lasers.get(0).range);
        assertEquals(256, v1.movingHeads.get(0).range);
        assertEquals(ShowData.VERSION, v1.version);
        ShowData again = ShowData.fromJson(v1.toJson(true));
        again.normalize();
        // Loading the migrated file again does not migrate a second time, so pitch stays 34 rather
        // than shifting twice.
        assertFalse(again.migrated());
        assertEquals(34, again.lights.get(0).aimPitch);
        assertEquals(v1.toJson(false), again.toJson(false));

        // no version field: read as version 4, so ranges and pitch migrate but audio does not
        ShowData v4 = ShowData.fromJson("""
            {"audio":{"sensitivity":2.6,"minIntervalMs":180},"lights":[{"id":1,"aimPitch":20}],"lasers":[{"id":1,"range":32}]}""");
        // The migrated flag stays false here even though pitch and range change.
        assertFalse(v4.migrated());
        assertEquals(2.6, v4.audio.sensitivity);
        assertEquals(180, v4.audio.minIntervalMs);
        assertEquals(34, v4.lights.get(0).aimPitch);
        assertEquals(256, v4.lasers.get(0).range);
    }

    @Test
    void emptyAndMalformedInput() {
        // A null, blank or literal "null" input yields a fresh default document at the current
        // version.
        for (String json : new String[] {null, " ", "null"}) {
            ShowData data = ShowData.fromJson(json);
            assertEquals(ShowData.VERSION, data.version);
            assertTrue(data.lights.isEmpty());
        }
        // Truncated JSON throws Gson's syntax error instead of yielding defaults.
        assertThrows(JsonSyntaxException.class, () -> ShowData.fromJson("{\"bpm\":"));
    }
}
