/*
 * Plays one shared PCM stream through Simple Voice Chat locational channels, one per speaker
 * layout. SvcPlugin hands in the server API through setApi. sync then filters the show's speakers,
 * asks SpeakerBus for layouts, and creates, updates or closes channels so CHANNELS matches them.
 * sendFrame encodes each frame per channel at that channel's volume and sends it. CHANNELS is
 * static state shared by sync, sendFrame and clear, keyed by layout key; without an API, sync only
 * tears everything down.
 */
package com.draronor.techno.voice;

import com.draronor.techno.TechnoMod;
import com.draronor.techno.block.SpeakerBlock;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.SpeakerBus;
import com.draronor.techno.show.SpeakerSpec;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class SvcOutput {
    private static final String CATEGORY = "techno_speakers";
    /**
     * Each entry owns one encoder and one audio channel, so removing an entry must go together
     * with Channel.close.
     */
    private static final Map<String, Channel> CHANNELS = new HashMap<>();
    /**
     * Volatile so a value set by setApi is seen by later reads in sync, sendFrame and
     * Channel.apply.
     */
    private static volatile VoicechatServerApi api;

    private SvcOutput() {}

    public static void setApi(VoicechatServerApi serverApi) {
        api = serverApi;
        TechnoMod.LOGGER.info("Simple Voice Chat API acquired");
    }

    public static boolean available() {
        return api != null;
    }

    /**
     * A speaker is dropped when its dimension string matches no server level, which includes a
     * null or blank dim, because levelOf compares the raw string.
     */
    public static void sync(MinecraftServer server, ShowData show) {
        if (api == null) {
            clear();
            return;
        }

        // Speakers in unloaded chunks are kept; a loaded position without a
        // speaker block is a broken/replaced speaker and gets no audio.
        List<SpeakerSpec> installed = new ArrayList<>();
        for (SpeakerSpec speaker : show.speakers) {
            if (speaker == null || !speaker.enabled) continue;
            ServerLevel level = levelOf(server, speaker.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(speaker.x, speaker.y, speaker.z);
            if (!level.isLoaded(pos)
                    || level.getBlockState(pos).getBlock() instanceof SpeakerBlock) {
                installed.add(speaker);
            }
        }

        Set<String> desired = new HashSet<>();
        for (SpeakerBus.Layout bus : SpeakerBus.layouts(installed)) {
            desired.add(bus.key());
            Channel channel = CHANNELS.get(bus.key());
            if (channel == null) {
                // When creation fails, the key is still in desired but has no channel, so the next
                // sync tries again.
                channel = create(server, bus);
                if (channel == null) continue;
                CHANNELS.put(bus.key(), channel);
            }
            // Also runs on freshly created channels, where the values already match; on existing
            // ones it updates volume, distance and position.
            channel.apply(bus);
        }

        // Close buses whose zone no longer exists.
        Iterator<Map.Entry<String, Channel>> iterator = CHANNELS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Channel> entry = iterator.next();
            if (!desired.contains(entry.getKey())) {
                entry.getValue().close();
                iterator.remove();
            }
        }
    }

    private static Channel create(MinecraftServer server, SpeakerBus.Layout bus) {
        try {
            ServerLevel level = levelOf(server, bus.dim());
            if (level == null) return null;
            // A name-based UUID makes the channel id depend only on the layout key, so the same
            // layout gets the same id each time it is created.
            UUID id = UUID.nameUUIDFromBytes((
                    "draronor_techno:speaker_bus:" + bus.key()).getBytes(StandardCharsets.UTF_8));
            OpusEncoder encoder = api.createEncoder();
            if (encoder == null) return null;
            LocationalAudioChannel channel = api.createLocationalAudioChannel(
                    id, api.fromServerLevel(level), api.createPosition(bus.x(), bus.y(), bus.z()));
            // The encoder is closed here because no Channel will take ownership of it.
            if (channel == null) {
                encoder.close();
                return null;
            }
            channel.setCategory(CATEGORY);
            channel.setDistance((float) bus.range());
            TechnoMod.LOGGER.info("Speaker bus zone {} created at {} {} {} ({} speaker(s), range {})",
                    bus.zone(), bus.x(), bus.y(), bus.z(), bus.count(), bus.range());
            return new Channel(bus.key(), channel, encoder, bus.volume(), bus.range(),
                    bus.x(), bus.y(), bus.z());
        } catch (Exception failure) {
            TechnoMod.LOGGER.error("Could not create SVC bus for zone {}", bus.zone(), failure);
            return null;
        }
    }

    public static void sendFrame(short[] pcm) {
        if (api == null || pcm == null || CHANNELS.isEmpty()) return;
        var iterator = CHANNELS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            Channel bus = entry.getValue();
            // Channels at or below 0.001 volume are skipped without encoding or sending.
            if (bus.volume <= 0.001) continue;
            try {
                byte[] frame = bus.encoder.encode(scale(pcm, bus.volume));
                if (frame != null && frame.length > 0) bus.channel.send(frame);
            } catch (Exception sendFailure) {
                TechnoMod.LOGGER.error("SVC send failed for bus zone {}", entry.getKey(), sendFailure);
                // A failing channel is closed and removed at once; since its key is still desired,
                // the next sync creates a fresh one.
                bus.close();
                iterator.remove();
            }
        }
    }

    /**
     * Returns the caller's array unchanged when volume is within 0.001 of 1. Otherwise each sample
     * is rounded and clamped to the 16-bit range: at volume 2.0 a sample of 20000 becomes 40000
     * and is clamped to 32767, and at 0.5 a sample of 1001 gives 500.5, which rounds to 501.
     */
    private static short[] scale(short[] pcm, double volume) {
        if (Math.abs(volume - 1.0) <= 0.001) return pcm;
        short[] out = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            long scaled = Math.round(pcm[i] * volume);
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
        }
        return out;
    }

    public static void clear() {
        for (Channel channel : CHANNELS.values()) channel.close();
        CHANNELS.clear();
    }

    private static ServerLevel levelOf(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            // Matches on the dimension identifier's string form, so speaker dims must be stored in
            // exactly that form.
            if (level.dimension().identifier().toString().equals(dimension)) return level;
        }
        return null;
    }

    private static final class Channel {
        private final String key;
        private final LocationalAudioChannel channel;
        private final OpusEncoder encoder;
        private double volume;
        private double range;
        private double x;
        private double y;
        private double z;

        private Channel(String key, LocationalAudioChannel channel, OpusEncoder encoder,
                        double volume, double range, double x, double y, double z) {
            this.key = key;
            this.channel = channel;
            this.encoder = encoder;
            this.volume = volume;
            this.range = range;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Volume is always taken over and used by the next sendFrame. Distance and location are
         * pushed to the channel only when they change beyond small tolerances, so unchanged
         * layouts cause no channel calls.
         */
        private void apply(SpeakerBus.Layout bus) {
            volume = bus.volume();
            if (Math.abs(bus.range() - range) > 0.01) {
                range = bus.range();
                channel.setDistance((float) range);
            }
            if (Math.abs(bus.x() - x) > 0.001 || Math.abs(bus.y() - y) > 0.001 || Math.abs(bus.z() - z) > 0.001) {
                x = bus.x();
                y = bus.y();
                z = bus.z();
                // Reads the volatile field once, so the null check and the call use the same
                // value.
                VoicechatServerApi current = api;
                if (current != null) channel.updateLocation(current.createPosition(x, y, z));
            }
        }

        /**
         * Each step catches its own exception, so a failing flush still lets the encoder close.
         */
        private void close() {
            try { channel.flush(); } catch (Exception ignored) {}
            try { encoder.close(); } catch (Exception ignored) {}
            TechnoMod.LOGGER.debug("Speaker bus zone {} closed", key);
        }
    }
}
