/*
 * Carries one desk action from a client to the server: a packed block position, a short action
 * name, a light id and an int value, always written and read in that fixed field order.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client desk action -> server. */
public record DeskActionC2S(long targetPos, String action, int lightId, int value) implements CustomPacketPayload {
    public static final Type<DeskActionC2S> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "desk_action"));
    /**
     * Both halves must keep the same field order, and the action name is capped at 32 characters
     * on each side, so a longer name makes encoding throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeskActionC2S> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeLong(p.targetPos()); buf.writeUtf(p.action(), 32); buf.writeInt(p.lightId()); buf.writeInt(p.value()); },
            buf -> new DeskActionC2S(buf.readLong(), buf.readUtf(32), buf.readInt(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
