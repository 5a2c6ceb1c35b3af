/*
 * Tests of live targets as the live panel, slots and show engine use them: free text parsed to
 * canonical targets, which devices a target hits, device selection edits and availability checks.
 */
package com.draronor.techno.show;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class LiveTargetTest {
    @Test
    void parsesFreeText() {
        // Names in French or English, any case, padding and leading zeros all reduce to one
        // canonical form; null, unknown words, multi-letter or numeric groups and ids 0 or 1000
        // fall back to "all". In a set, comma, semicolon and plus all separate members, unknown
        // pieces and repeats are dropped, lights come before beams, and a set with no valid member
        // is "all".
        String[][] cases = {
            {"Lumiere 2", "light:2"}, {"beams:03", "beam:3"}, {"flash mural 6", "flash:6"},
            {"FLASH_MURAL_6", "flash:6"}, {"rampes flash 12", "flash:12"}, {"Groupe B", "group:b"},
            {"groupe:c", "group:c"}, {"group: d ", "group:d"}, {"moving head", "kind:head"},
            {"kind:Tetes", "kind:head"}, {"projecteurs", "kind:beam"}, {" Tous ", "all"}, {null, "all"},
            {"group:12", "all"}, {"group:ab", "all"}, {"kind:xyz", "all"}, {"light:1000", "all"},
            {"laser 0", "all"}, {"bonjour", "all"},
            {"SET: beam:3, light:10;beam:3+foo+lum 2", "set:light:2,light:10,beam:3"}, {"set:foo", "all"}};
        for (String[] c : cases) assertEquals(c[1], LiveTarget.normalize(c[0]), c[0]);
    }

    @Test
    void matchesDevices() {
        // "all" matches any known kind in any group, even Z, but not an unknown kind (see the last
        // case).
        assertTrue(LiveTarget.matches("all", "laser", 5, "Z"));
        // The target is normalised before matching, and group letters compare without regard to
        // case.
        assertTrue(LiveTarget.matches("Groupe B", "light", 1, "b"));
        assertFalse(LiveTarget.matches("group:b", "light", 1, "A"));
        // The device's kind name goes through the same aliases, so "projecteurs" counts as beam.
        assertTrue(LiveTarget.matches("kind:beam", "projecteurs", 9, "A"));
        assertFalse(LiveTarget.matches("kind:beam", "light", 9, "A"));
        assertTrue(LiveTarget.matches("beam:03", "beam", 3, "A"));
        assertFalse(LiveTarget.matches("beam:3", "beam", 4, "A"));
        assertFalse(LiveTarget.matches("beam:3", "light", 3, "A"));
        assertTrue(LiveTarget.matches("set:light:1,beam:3", "beam", 3, "A"));
        assertFalse(LiveTarget.matches("set:light:1,beam:3", "beam", 1, "A"));
        assertFalse(LiveTarget.matches("all", "bogus", 1, "A"));
    }

    @Test
    void editsDeviceSelections() {
        // Toggling on "all" starts a set with that device, toggling on a single target makes a set
        // of both, and removing the last member gives back "all".
        assertEquals("set:light:2", LiveTarget.toggleDevice("all", "lumiere 2"));
        assertEquals("set:light:2,beam:1", LiveTarget.toggleDevice("beam:1", "light:2"));
        assertEquals("set:light:2", LiveTarget.toggleDevice("set:light:2,beam:1", "beam:1"));
        assertEquals("all", LiveTarget.toggleDevice("set:light:2", "light:2"));
        // A group target is left as it is.
        assertEquals("group:a", LiveTarget.toggleDevice("group:a", "nothing"));
        // removeDevice takes the kind and number separately and accepts the same kind aliases.
        assertEquals("set:beam:1", LiveTarget.removeDevice("set:light:2,beam:1", "lumieres", 2));
        assertEquals("all", LiveTarget.removeDevice("light:2", "light", 2));
        assertEquals("group:a", LiveTarget.removeDevice("group:a", "light", 2));
        List<String> many = new ArrayList<>();
        for (int i = 1; i <= 300; i++) many.add("light:" + i);
        String full = LiveTarget.setOf(many);
        // setOf keeps at most MAX_SET_DEVICES of the 300 lights, and toggling another device into
        // a full set returns it unchanged.
        assertEquals(LiveTarget.MAX_SET_DEVICES, LiveTarget.devices(full).size());
        assertEquals(full, LiveTarget.toggleDevice(full, "beam:1"));
    }

    @Test
    void availabilityFollowsTheStage() {
        ShowData data = new ShowData();
        // The stage holds one light with id 1 and one laser with id 4 in group E.
        data.lights.add(new LightSpec(1, 0, 0, 0, "minecraft:overworld"));
        LaserSpec laser = new LaserSpec();
        laser.id = 4;
        laser.group = "E";
        data.lasers.add(laser);
        assertTrue(LiveTarget.isAvailable(data, "light:1"));
        assertFalse(LiveTarget.isAvailable(data, "light:2"));
        // A set is available only if every member exists: light 2 makes the second set fail.
        assertTrue(LiveTarget.isAvailable(data, "set:light:1,laser:4"));
        assertFalse(LiveTarget.isAvailable(data, "set:light:1,light:2"));
        assertTrue(LiveTarget.isAvailable(data, "group:e"));
        // group:b counts as available while group:f does not, as pinned here.
        assertTrue(LiveTarget.isAvailable(data, "group:b"));
        assertFalse(LiveTarget.isAvailable(data, "group:f"));
        // kind:flash passes although no flash ramp was added.
        assertTrue(LiveTarget.isAvailable(data, "kind:flash"));
        // With no show data, nothing is available.
        assertFalse(LiveTarget.isAvailable(null, "set:light:1"));
    }
}
