/*
 * Stand-in for Simple Voice Chat's LocationalAudioChannel: an audio stream heard around a
 * position, within a distance, in a volume category.
 */
package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalAudioChannel {
    void setCategory(String category);

    void setDistance(float distance);

    void updateLocation(Position position);

    boolean send(byte[] frame);

    void flush();
}
