/*
 * Sends a desk's JSON document and its live status to a client. Along with the document go the
 * desk kind, its block, a focused id, a revision counter, the device, an audio flag, mode, source,
 * tempo and level. Both codec halves walk the twelve record fields in declaration order.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Desk document + status -> client. */
public record DeskDataS2C(String kind, long targetPos, int focusId, long revision, String json,
                          String status, String device, boolean audioOn, String mode, String source, int bpm,
                          float level) implements CustomPacketPayload {
    public static final Type<DeskDataS2C> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "desk_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DeskDataS2C> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.kind(), 32); buf.writeLong(p.targetPos()); buf.writeInt(p.focusId());
                // The JSON may run to 200,000 characters, which is why Networking registers this
                // payload with a large size limit.
                buf.writeLong(p.revision()); buf.writeUtf(p.json(), 200_000); buf.writeUtf(p.status(), 512);
                buf.writeUtf(p.device(), 256); buf.writeBoolean(p.audioOn());
                // Mode and source are capped at 16 characters, status at 512 and device at 256.
                // Each cap must equal the one used by the matching read below, or decoding rejects
                // the string.
                buf.writeUtf(p.mode(), 16); buf.writeUtf(p.source(), 16); buf.writeInt(p.bpm()); buf.writeFloat(p.level()); },
            buf -> new DeskDataS2C(buf.readUtf(32), buf.readLong(), buf.readInt(), buf.readLong(),
                    buf.readUtf(200_000), buf.readUtf(512), buf.readUtf(256), buf.readBoolean(),
                    buf.readUtf(16), buf.readUtf(16), buf.readInt(), buf.readFloat()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
