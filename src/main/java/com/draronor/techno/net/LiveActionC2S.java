/*
 * Carries one live-mode action from a client to the server: an action name, two int arguments, a
 * packed position and free text.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client live-mode action -> server. */
public record LiveActionC2S(String action, int a, int b, long pos, String text) implements CustomPacketPayload {
    public static final Type<LiveActionC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "live_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LiveActionC2S> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.action(), 32); buf.writeInt(p.a()); buf.writeInt(p.b()); buf.writeLong(p.pos());
                // A null text is sent as an empty string, so the server always receives non-null
                // text and cannot tell null from empty.
                buf.writeUtf(p.text() == null ? "" : p.text(), 32767); },
            buf -> new LiveActionC2S(buf.readUtf(32), buf.readInt(), buf.readInt(), buf.readLong(), buf.readUtf(32767)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
