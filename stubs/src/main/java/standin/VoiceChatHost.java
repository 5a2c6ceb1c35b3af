/*
 * Stand-in for the Simple Voice Chat server (a host mod): the server API the stand-in game hands
 * to the plugin's initialize at server start. It records the volume categories registered and the
 * locational channels created (a new channel with a known id replaces the old one), counts the
 * frames sent and the flushes on each channel, and its "Opus" encoder returns the samples as
 * little-endian bytes. describe() gives the lines printed by the console verb svc.
 */
package standin;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class VoiceChatHost implements VoicechatServerApi {
    public record Level(Object level) implements ServerLevel {}

    public record Pos(double x, double y, double z) implements Position {
        @Override
        public String toString() {
            return x + " " + y + " " + z;
        }
    }

    public record Category(String id, String name, String description) implements VolumeCategory {}

    /** Sends come from the audio thread while the console reads, so the state is synchronized. */
    public static final class Channel implements LocationalAudioChannel {
        private final UUID id;
        private final ServerLevel level;
        private Position position;
        private float distance;
        private String category;
        private int frames;
        private int flushes;

        private Channel(UUID id, ServerLevel level, Position position) {
            this.id = id;
            this.level = level;
            this.position = position;
        }

        @Override public synchronized void setCategory(String category) { this.category = category; }
        @Override public synchronized void setDistance(float distance) { this.distance = distance; }
        @Override public synchronized void updateLocation(Position position) { this.position = position; }

        @Override
        public synchronized boolean send(byte[] frame) {
            frames++;
            return true;
        }

        @Override public synchronized void flush() { flushes++; }

        public UUID id() { return id; }
        public ServerLevel level() { return level; }
        public synchronized Position position() { return position; }
        public synchronized float distance() { return distance; }
        public synchronized String category() { return category; }
        public synchronized int frames() { return frames; }

        private synchronized String line() {
            return "Canal " + id + " en " + position + ", portee " + distance + ", categorie "
                    + (category == null ? "-" : category) + ", " + frames + " trame(s), "
                    + flushes + " vidage(s)";
        }
    }

    private final Map<String, Category> categories = new LinkedHashMap<>();
    private final Map<UUID, Channel> channels = new LinkedHashMap<>();

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoder() {
            @Override
            public byte[] encode(short[] samples) {
                byte[] out = new byte[samples.length * 2];
                for (int i = 0; i < samples.length; i++) {
                    // The 16-bit samples come back as little-endian bytes, two per sample, with no
                    // compression. A real Opus encoder returns a much shorter compressed packet.
                    out[2 * i] = (byte) samples[i];
                    out[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                return out;
            }

            @Override
            public void close() {}
        };
    }

    @Override
    public synchronized LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level,
                                                                             Position position) {
        Channel channel = new Channel(channelId, level, position);
        channels.put(channelId, channel);
        return channel;
    }

    @Override
    public ServerLevel fromServerLevel(Object level) {
        return new Level(level);
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new Pos(x, y, z);
    }

    @Override
    public synchronized void registerVolumeCategory(VolumeCategory category) {
        Category c = (Category) category;
        categories.put(c.id(), c);
    }

    @Override
    public VolumeCategory.Builder volumeCategoryBuilder() {
        return new VolumeCategory.Builder() {
            private String id;
            private String name;
            private String description;

            @Override public VolumeCategory.Builder setId(String id) { this.id = id; return this; }
            @Override public VolumeCategory.Builder setName(String name) { this.name = name; return this; }
            @Override public VolumeCategory.Builder setDescription(String description) { this.description = description; return this; }
            @Override public VolumeCategory build() { return new Category(id, name, description); }
        };
    }

    public synchronized List<Channel> channels() {
        return new ArrayList<>(channels.values());
    }


    public synchronized List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Category c : categories.values()) {
            lines.add("Categorie " + c.id() + ": " + c.name() + " (" + c.description() + ")");
        }
        if (channels.isEmpty()) lines.add("Aucun canal SVC");
        for (Channel channel : channels.values()) lines.add(channel.line());
        return lines;
    }
}
