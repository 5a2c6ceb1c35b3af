/*
 * Tells a client to flash one light, identified by a packed position and a facing byte, starting
 * at a given tick. Strobing is optional and is described by a duration and a period in ticks.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client: a flash (optionally strobing) on a light, with its start tick. */
public record FlashBurstS2C(long pos, byte facing, boolean strobe, long startTick, int strobeTicks, int strobePeriod) implements CustomPacketPayload {
    public static final Type<FlashBurstS2C> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "flash_burst"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FlashBurstS2C> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeLong(p.pos()); buf.writeByte(p.facing()); buf.writeBoolean(p.strobe()); buf.writeLong(p.startTick());
                // The strobe duration and period are VarInts, so small tick counts such as 20 take
                // one byte instead of four. A negative value still round-trips but costs five
                // bytes.
                buf.writeVarInt(p.strobeTicks()); buf.writeVarInt(p.strobePeriod()); },
            buf -> new FlashBurstS2C(buf.readLong(), buf.readByte(), buf.readBoolean(),
                    buf.readLong(), buf.readVarInt(), buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
