/*
 * Sends the show's current effect mode name and the beam transparency value to a client.
 */
package com.draronor.techno.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client: the show's effect mode plus the beam transparency that beams render with.
 */
public record LightingModeS2C(String mode, float beamTransparency) implements CustomPacketPayload {
    public static final Type<LightingModeS2C> TYPE = new Type<>(Identifier.fromNamespaceAndPath("draronor_techno", "lighting_mode"));
    /**
     * The mode name is limited to 16 characters on both sides, the same cap DeskDataS2C uses for
     * its mode field, so a mode that fits one payload fits the other.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LightingModeS2C> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeUtf(p.mode(), 16); buf.writeFloat(p.beamTransparency()); },
            buf -> new LightingModeS2C(buf.readUtf(16), buf.readFloat()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
