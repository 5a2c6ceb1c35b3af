/*
 * Stand-in for Simple Voice Chat's OpusEncoder: turns a frame of 16-bit samples into the bytes
 * sent on a channel.
 */
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] samples);

    void close();
}
