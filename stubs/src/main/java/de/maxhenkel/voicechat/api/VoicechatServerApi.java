/*
 * Stand-in for Simple Voice Chat's VoicechatServerApi: creates encoders, positions and locational
 * audio channels, and registers volume categories.
 */
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.UUID;

public interface VoicechatServerApi extends VoicechatApi {
    OpusEncoder createEncoder();

    LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position);

    ServerLevel fromServerLevel(Object level);

    Position createPosition(double x, double y, double z);

    void registerVolumeCategory(VolumeCategory category);

    VolumeCategory.Builder volumeCategoryBuilder();
}
