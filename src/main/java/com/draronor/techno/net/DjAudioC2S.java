/*
 * Carries one frame of raw PCM bytes from a DJ client to the server, tagged with the packed block
 * position it targets.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One frame of PCM audio from a DJ client -> server. */
public record DjAudioC2S(long targetPos, byte[] pcm) implements CustomPacketPayload {
    public static final Type<DjAudioC2S> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "dj_audio"));
    /**
     * Reads accept at most 4096 bytes per frame while the write side sets no cap, so senders must
     * keep each frame at or under 4096 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DjAudioC2S> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeLong(p.targetPos()); buf.writeByteArray(p.pcm()); },
            buf -> new DjAudioC2S(buf.readLong(), buf.readByteArray(4096)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
