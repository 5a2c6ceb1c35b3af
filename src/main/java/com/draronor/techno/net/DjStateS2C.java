/*
 * Tells a client two flags: whether audio is driven by the client microphone or by the server
 * transport, and whether DJ audio is on.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: the controlling source (client mic vs. server transport) and the DJ audio flag.
 */
public record DjStateS2C(boolean clientSource, boolean audioOn) implements CustomPacketPayload {
    public static final Type<DjStateS2C> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "dj_state"));
    /**
     * Both sides handle clientSource first. Both flags are single bytes, so swapping the order on
     * one side would silently exchange them instead of failing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DjStateS2C> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.clientSource()); buf.writeBoolean(p.audioOn()); },
            buf -> new DjStateS2C(buf.readBoolean(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
