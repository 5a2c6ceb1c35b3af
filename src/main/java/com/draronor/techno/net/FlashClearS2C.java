/*
 * Tells a client to clear flash state for the light at one packed position, or for every light
 * when the position equals the ALL sentinel.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Clear client-side flash light(s): a single pos, or all (pos == {@link #ALL}). */
public record FlashClearS2C(long pos) implements CustomPacketPayload {
    /**
     * This is the sentinel for clearing every light. It travels as an ordinary long, so receivers
     * must compare against it before treating pos as a block position.
     */
    public static final long ALL = Long.MIN_VALUE;
    public static final Type<FlashClearS2C> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "flash_clear"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FlashClearS2C> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeLong(p.pos()),
            buf -> new FlashClearS2C(buf.readLong()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
