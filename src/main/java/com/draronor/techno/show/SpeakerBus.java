/*
 * Turns a flat list of speaker settings into audio layouts. Enabled speakers are bucketed by
 * dimension, then split into explicit zones and proximity clusters, and each group is reduced to
 * one Layout with a centre point, a hearing range that covers every member, and an average volume.
 * layouts is the only entry point that builds groups; automaticClusters, near and layout are its
 * steps. clampRange and clampVolume are shared with SpeakerSpec, so both sides use the same
 * bounds. The class holds no state, so results depend only on the list passed in and its order.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure zone routing engine.
 *
 * Enabled speakers are grouped per dimension into user-defined zones and,
 * for speakers without a zone, into automatic proximity clusters. Each group
 * becomes one layout with a centre, a hearing range and an average volume.
 */
public final class SpeakerBus {
    public static final String AUTO = "AUTO";
    public static final double CLUSTER_RADIUS = 32.0;
    public static final double MIN_RANGE = 4.0;
    public static final double MAX_RANGE = 128.0;
    public static final double MIN_VOLUME = 0.0;
    public static final double MAX_VOLUME = 2.0;

    private SpeakerBus() {}

    /**
     * Immutable result for one group. key is unique per dimension and group kind, count equals the
     * member list size, and x, y, z are averaged block centres rather than block coordinates.
     */
    public record Layout(String key, String dim, String zone, double x, double y, double z,
                         double range, double volume, int count, List<String> members) {
        public Layout {
            // Copying keeps membership fixed after construction; List.copyOf also rejects null
            // entries, which SpeakerSpec.key() never returns.
            members = List.copyOf(members);
        }

        public boolean contains(String speakerKey) {
            return members.contains(speakerKey);
        }
    }

    /**
     * A null list yields an empty result. Output order follows the input: dimensions in first-seen
     * order, and within each dimension all named zones first, then automatic clusters.
     */
    public static List<Layout> layouts(List<SpeakerSpec> speakers) {
        Map<String, List<SpeakerSpec>> byDim = new LinkedHashMap<>();
        if (speakers != null) {
            for (SpeakerSpec speaker : speakers) {
                if (speaker == null || !speaker.enabled) continue;
                // Null or blank dimensions are grouped under the overworld key here, so a Layout's
                // dim may differ from the speaker's own dim field.
                byDim.computeIfAbsent(dimOf(speaker), dim -> new ArrayList<>()).add(speaker);
            }
        }

        List<Layout> out = new ArrayList<>();
        for (Map.Entry<String, List<SpeakerSpec>> dimEntry : byDim.entrySet()) {
            String dim = dimEntry.getKey();
            Map<String, List<SpeakerSpec>> named = new LinkedHashMap<>();
            List<SpeakerSpec> unnamed = new ArrayList<>();
            for (SpeakerSpec speaker : dimEntry.getValue()) {
                if (speaker.hasExplicitZone()) {
                    named.computeIfAbsent(speaker.zoneOrDefault(), zone -> new ArrayList<>()).add(speaker);
                } else {
                    unnamed.add(speaker);
                }
            }

            // Explicitly named zones keep their identity even if speakers are far apart.
            for (Map.Entry<String, List<SpeakerSpec>> entry : named.entrySet()) {
                out.add(layout(dim + "|zone:" + entry.getKey(), dim, entry.getKey(), entry.getValue()));
            }
            // AUTO is proximity-based and disjoint: every speaker belongs to exactly
            // one automatic cluster.
            for (List<SpeakerSpec> cluster : automaticClusters(unnamed)) {
                // Cluster keys come from the first member in input order, so removing or
                // reordering that speaker produces a new key even when the cluster is otherwise
                // unchanged.
                out.add(layout(dim + "|auto:" + cluster.get(0).key(), dim, AUTO, cluster));
            }
        }
        return out;
    }

    /**
     * Breadth-first flood fill: a speaker joins a cluster if it is near any member already queued,
     * so clusters are transitive. A chain where A is near B and B is near C lands in one cluster
     * even when A and C are far apart. Every speaker is compared with every other, so cost grows
     * with the square of the count.
     */
    private static List<List<SpeakerSpec>> automaticClusters(List<SpeakerSpec> speakers) {
        List<List<SpeakerSpec>> result = new ArrayList<>();
        boolean[] used = new boolean[speakers.size()];
        for (int i = 0; i < speakers.size(); i++) {
            if (used[i]) continue;
            List<SpeakerSpec> cluster = new ArrayList<>();
            List<Integer> queue = new ArrayList<>();
            // Marking at enqueue time rather than at visit time keeps a speaker from being queued
            // twice by two neighbours.
            used[i] = true;
            queue.add(i);
            for (int head = 0; head < queue.size(); head++) {
                SpeakerSpec current = speakers.get(queue.get(head));
                cluster.add(current);
                for (int j = 0; j < speakers.size(); j++) {
                    if (!used[j] && near(current, speakers.get(j))) {
                        used[j] = true;
                        queue.add(j);
                    }
                }
            }
            result.add(cluster);
        }
        return result;
    }

    private static boolean near(SpeakerSpec a, SpeakerSpec b) {
        // The link distance is the two speakers' summed ranges, capped at MAX_RANGE but never
        // below CLUSTER_RADIUS. For example, ranges 32 and 32 give 64, while ranges 4 and 4 give
        // 8, which is raised to 32.
        double radius = Math.max(CLUSTER_RADIUS, Math.min(MAX_RANGE, a.range + b.range));
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        // Comparing squared distances avoids a square root; a speaker exactly at the boundary
        // distance counts as near.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static Layout layout(String key, String dim, String zone, List<SpeakerSpec> speakers) {
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        double gain = 0.0;
        int count = 0;
        List<String> members = new ArrayList<>(speakers.size());
        for (SpeakerSpec speaker : speakers) {
            if (speaker == null) continue;
            // Adding 0.5 moves integer block coordinates to the block centre before averaging.
            x += speaker.x + 0.5;
            y += speaker.y + 0.5;
            z += speaker.z + 0.5;
            gain += speaker.volume;
            count++;
            members.add(speaker.key());
        }
        if (count == 0) throw new IllegalArgumentException("speaker zone must not be empty");
        x /= count;
        y /= count;
        z /= count;

        // The range must reach from the centre past each member's own range. For example, two
        // speakers with range 32 at x 0 and 10 have centres 0.5 and 10.5, averaging 5.5; each is 5
        // away, so the radius is 37. MIN_RANGE is the floor when every member has a tiny range.
        double radius = MIN_RANGE;
        for (SpeakerSpec speaker : speakers) {
            if (speaker == null) continue;
            double dx = speaker.x + 0.5 - x;
            double dy = speaker.y + 0.5 - y;
            double dz = speaker.z + 0.5 - z;
            radius = Math.max(radius, speaker.range + Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return new Layout(key, dim, zone, x, y, z,
                clampRange(radius), clampVolume(gain / count), count, members);
    }

    private static String dimOf(SpeakerSpec speaker) {
        return speaker.dim == null || speaker.dim.isBlank() ? "minecraft:overworld" : speaker.dim;
    }

    /**
     * Also used by SpeakerSpec.normalize, so stored settings and computed layouts share the same
     * range and volume bounds.
     */
    public static double clampRange(double range) {
        return Math.max(MIN_RANGE, Math.min(MAX_RANGE, range));
    }

    public static double clampVolume(double volume) {
        return Math.max(MIN_VOLUME, Math.min(MAX_VOLUME, volume));
    }
}
